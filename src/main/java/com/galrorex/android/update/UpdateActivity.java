/*
 * Builds a one-button screen from two intent extras and the UpdateManager singleton's current
 * UpdateInfo. The text lists version name and code, the comment, and the size when known. The
 * button either passes the downloaded file to UpdateManager.install or asks the manager to
 * download the info it holds. The activity closes right after either choice.
 */
package com.galrorex.android.update;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrorex.fcdremote2.R;

/**
 * Offers the update that UpdateManager found: "update_available" shows its version with Download,
 * "update_downloaded" offers Install of the file in update_file_uri.
 */
public class UpdateActivity extends Activity implements View.OnClickListener {
	private UpdateManager updater;
	private String action;
	private String fileUri;

	TextView txtInfo;
	Button btnAction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		updater = UpdateManager.getInstance();
		action = getIntent().getStringExtra("update_action_type");
		fileUri = getIntent().getStringExtra("update_file_uri");

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		txtInfo = new TextView(this);
		btnAction = new Button(this);
		btnAction.setOnClickListener(this);
		layout.addView(txtInfo);
		layout.addView(btnAction);
		setContentView(layout);

		// With no updater there is no info, so the text stays empty of version details and
		// Download is disabled below.
		UpdateInfo info = updater != null ? updater.getUpdateInfo() : null;
		StringBuilder text = new StringBuilder();
		if (info != null) {
			text.append("Version ").append(info.versionName).append(" (").append(info.versionCode).append(")\n");
			if (info.comment != null)
				text.append(info.comment).append("\n");
			// The size line appears only for a positive fileSize, so a size of zero hides it.
			if (info.fileSize > 0)
				text.append(info.fileSize).append(" bytes\n");
		}
		// Any other action, including a missing extra, is treated as the download offer.
		if ("update_downloaded".equals(action)) {
			text.append(fileUri);
			btnAction.setText(R.string.install);
		} else {
			btnAction.setText(R.string.download);
			// onClick's download branch calls updater directly; it is reached only through this
			// button, which stays disabled unless getUpdateInfo() returned something.
			btnAction.setEnabled(info != null);
		}
		txtInfo.setText(text.toString());
	}

	@Override
	public void onClick(View v) {
		if ("update_downloaded".equals(action)) {
			UpdateManager.install(this, fileUri);
		} else {
			updater.requestDownloadUpdate(updater.getUpdateInfo());
		}
		// The screen does not wait for the download or install it started.
		finish();
	}
}
