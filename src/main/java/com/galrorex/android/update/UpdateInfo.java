/*
 * Holds one update description read from a JSON reply and carries it between Android components as
 * a Parcelable. fromJSON fills it from named keys, the default constructor stamps the creation
 * time, and the Parcel constructor and writeToParcel move every field in one fixed order.
 */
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
		// The time comes from the local clock when the object is built here; the Parcel
		// constructor restores the sender's stamp instead.
		created = System.currentTimeMillis();
	}

	/**
	 * Internal constructor.
	 */
	protected UpdateInfo(Parcel in) {
		// Reads must match writeToParcel in exact order and type; swapping two lines shifts every
		// later value.
		created = in.readLong();
		versionCode = in.readInt();
		versionName = in.readString();
		packageName = in.readString();
		apkURL = in.readString();
		appName = in.readString();
		appDesc = in.readString();
		comment = in.readString();
		// forceUpdate travels as a byte, 1 for true and 0 for false.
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

	/**
	 * Android looks up this static field by name to rebuild instances from a Parcel.
	 */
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
		JSONObject json = null;
		try {
			// Malformed text leaves json null, so the method falls through to return null.
			json = new JSONObject(data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// apk_url and package_name are checked up front. version_code and version_name are
		// required as well, because getInt and getString throw when a key is absent, and that
		// exception also leads to null.
		if (json != null && json.has("apk_url") && json.has("package_name")) {
			UpdateInfo info = new UpdateInfo();
			try {
				info.apkURL = json.getString("apk_url");
				info.packageName = json.getString("package_name");
				info.versionCode = json.getInt("version_code");
				info.versionName = json.getString("version_name");
				// Optional keys are read only when present; absent ones leave null, 0 or false, so
				// a missing min_sdk_version stays 0.
				if (json.has("hash")) {
					info.hashCode = json.getString("hash");
				}
				if (json.has("hash_type")) {
					info.hashType = json.getString("hash_type");
				}
				if (json.has("comment")) {
					info.comment = json.getString("comment");
				}
				if (json.has("size")) {
					info.fileSize = json.getLong("size");
				}
				if (json.has("released")) {
					info.released = json.getLong("released");
				}
				if (json.has("app_name")) {
					info.appName = json.getString("app_name");
				}
				if (json.has("app_desc")) {
					info.appDesc = json.getString("app_desc");
				}
				if (json.has("min_sdk_version")) {
					info.minSdkVersion = json.getInt("min_sdk_version");
				}
				if (json.has("force_update")) {
					info.forceUpdate = json.getBoolean("force_update");
				}
				return info;

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
