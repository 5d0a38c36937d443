package com.galrorex.android.update;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateInfo implements Parcelable {
	/**
	 * When UpdateInfo is created on receiving device
	 */
	public long created = 0;

	/**
	 * Target version for update (new version)
	 */
	public int versionCode;
	/**
	 * Target version for update (new version)
	 */
	public String versionName;
	/**
	 * Package for the app.
	 */
	public String packageName;
	/**
	 * Application name
	 */
	public String appName;
	/**
	 * Application description
	 */
	public String appDesc;
	/**
	 * If the update is mandatory
	 */
	public boolean forceUpdate;
	/**
	 * URL for update package
	 */
	public String apkURL;
	/**
	 * Update info/comment
	 */
	public String comment;
	/**
	 * Minimal required API version (optional)
	 */
	public int minSdkVersion;
	/**
	 * Hash of the package
	 */
	public String hashCode;
	/**
	 * Hash type of the package
	 */
	public String hashType;
	/**
	 * Package size.
	 */
	public long fileSize;
	/**
	 * Release date.
	 */
	public long released;

	/**
	 * Constructor.
	 */
	public UpdateInfo() {
		created = System.currentTimeMillis();
	}

	/**
	 * Internal constructor.
	 */
	protected UpdateInfo(Parcel in) {
		created = in.readLong();
		versionCode = in.readInt();
		versionName = in.readString();
		packageName = in.readString();
		apkURL = in.readString();
		appName = in.readString();
		appDesc = in.readString();
		comment = in.readString();
		forceUpdate = (in.readByte() != 0);
		minSdkVersion = in.readInt();
		hashCode = in.readString();
		hashType = in.readString();
		fileSize = in.readLong();
		released = in.readLong();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(created);
		dest.writeInt(versionCode);
		dest.writeString(versionName);
		dest.writeString(packageName);
		dest.writeString(apkURL);
		dest.writeString(appName);
		dest.writeString(appDesc);
		dest.writeString(comment);
		dest.writeByte((byte) (forceUpdate ? 1 : 0));
		dest.writeInt(minSdkVersion);
		dest.writeString(hashCode);
		dest.writeString(hashType);
		dest.writeLong(fileSize);
		dest.writeLong(released);
	}

	public static final Parcelable.Creator<UpdateInfo> CREATOR = new Parcelable.Creator<UpdateInfo>() {
		@Override
		public UpdateInfo createFromParcel(Parcel in) {
			return new UpdateInfo(in);
		}

		@Override
		public UpdateInfo[] newArray(int size) {
			return new UpdateInfo[size];
		}
	};

	/**
	 * Parses UpdateInfo from JSON; returns null when the data is invalid.
	 */
	public static UpdateInfo fromJSON(String data) {
		JSONObject obj = null;
		try {
			obj = new JSONObject(data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (obj != null && obj.has("apk_url") && obj.has("package_name")) {
			UpdateInfo obj_vc = new UpdateInfo();
			try {
				obj_vc.apkURL = obj.getString("apk_url");
				obj_vc.packageName = obj.getString("package_name");
				obj_vc.versionCode = obj.getInt("version_code");
				obj_vc.versionName = obj.getString("version_name");
				if (obj.has("hash")) {
					obj_vc.hashCode = obj.getString("hash");
				}
				if (obj.has("hash_type")) {
					obj_vc.hashType = obj.getString("hash_type");
				}
				if (obj.has("comment")) {
					obj_vc.comment = obj.getString("comment");
				}
				if (obj.has("size")) {
					obj_vc.fileSize = obj.getLong("size");
				}
				if (obj.has("released")) {
					obj_vc.released = obj.getLong("released");
				}
				if (obj.has("app_name")) {
					obj_vc.appName = obj.getString("app_name");
				}
				if (obj.has("app_desc")) {
					obj_vc.appDesc = obj.getString("app_desc");
				}
				if (obj.has("min_sdk_version")) {
					obj_vc.minSdkVersion = obj.getInt("min_sdk_version");
				}
				if (obj.has("force_update")) {
					obj_vc.forceUpdate = obj.getBoolean("force_update");
				}
				return obj_vc;

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
