package com.galrorex.android.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class UpdateSettings {

	public static class Builder {
		public Context context;
		public String checkUrl;
		public String appPackageName;
		public boolean validatePackageName = false;
		public boolean validateApiVersion = false;
		public boolean validateFileChecksum = false;
		public boolean autoDownload = false;
		public int appVersionCode = -1;

		public Builder autoInit(Context c) {
			context = c;
			appPackageName = context.getPackageName();
			try {
				PackageInfo pinfo = context.getPackageManager().getPackageInfo(
						appPackageName, 0);
				if (pinfo != null)
					appVersionCode = pinfo.versionCode;

			} catch (PackageManager.NameNotFoundException e) {
			}
			return this;
		}

		/**
		 * @param context
		 *            the context to set
		 */
		public Builder setContext(Context context) {
			this.context = context;
			return this;
		}

		/**
		 * @param checkUrl
		 *            the checkUrl to set
		 */
		public Builder setCheckUrl(String checkUrl) {
			this.checkUrl = checkUrl;
			return this;
		}

		/**
		 * @param validatePackageName
		 *            the validatePackageName to set
		 */
		public Builder setValidatePackageName(boolean validatePackageName) {
			this.validatePackageName = validatePackageName;
			return this;
		}

		/**
		 * @param validateApiVersion
		 *            the validateApiVersion to set
		 */
		public Builder setValidateApiVersion(boolean validateApiVersion) {
			this.validateApiVersion = validateApiVersion;
			return this;
		}

		/**
		 * @param validateFileChecksum
		 *            the validateFileChecksum to set
		 */
		public Builder setValidateFileChecksum(boolean validateFileChecksum) {
			this.validateFileChecksum = validateFileChecksum;
			return this;
		}

		/**
		 * @param autoDownload
		 *            the autoDownload to set
		 */
		public Builder setAutoDownload(boolean autoDownload) {
			this.autoDownload = autoDownload;
			return this;
		}

		/**
		 * @param appVersionCode
		 *            the appVersionCode to set
		 */
		public Builder setAppVersionCode(int appVersionCode) {
			this.appVersionCode = appVersionCode;
			return this;
		}

		/**
		 * @param appPackageName
		 *            the appPackageName to set
		 */
		public Builder setAppPackageName(String appPackageName) {
			this.appPackageName = appPackageName;
			return this;
		}

		public UpdateSettings build() {
			return new UpdateSettings(this);
		}

	}

	/**
	 * Context for file operations and download
	 */
	public final Context context;
	/**
	 * Url for update check
	 */
	public final String checkUrl;
	/**
	 * Application package id.
	 */
	public final String appPackageName;

	/**
	 * Validate package name for update
	 */
	public final boolean validatePackageName;
	/**
	 * Validate api version for update
	 */
	public final boolean validateApiVersion;
	/**
	 * Check the file checksum for update
	 */
	public final boolean validateFileChecksum;
	/**
	 * Automatically download new update package
	 */
	public final boolean autoDownload;
	/**
	 * Current version code of the app
	 */
	public final int appVersionCode;

	/**
	 * Constructor
	 */
	private UpdateSettings(Builder builder) {
		context = builder.context;
		checkUrl = builder.checkUrl;
		validateApiVersion = builder.validateApiVersion;
		validatePackageName = builder.validatePackageName;
		validateFileChecksum = builder.validateFileChecksum;
		autoDownload = builder.autoDownload;
		appVersionCode = builder.appVersionCode;
		appPackageName = builder.appPackageName;
	}

}
