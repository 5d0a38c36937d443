/*
 * Each test connects to the stub, opens the device's menu from the main screen, picks an entry by
 * title in GenericListActivity and drives the dialog activity it opens. The assertions check the
 * dialog's widgets and the exact JSON commands the stub received. A value set in one pick is read
 * back on a later pick, which shows the device kept it. The main controller is stopped while the
 * menu is in front and restarted before the next menu, tracked by mainStopped.
 */
package com.galrorex.fcdremote2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TimePicker;

import com.galrorex.android.net.fcd.FcdSessionThread.STATUS_EVENT;
import com.galrorex.android.net.fcd.NetServiceManager;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** Jobs 14 and 15: the device's menu and dialogs, against the stand-in's menu. */
public class DialogsTest extends DeviceTestBase {
	private CDP2RemoteMainActivity main;

	@Before
	public void connect() {
		main = connectedMain();
	}

	private boolean mainStopped = false;

	/** Menu on the main screen; the list comes to the front and the main screen stops. */
	private GenericListActivity openMenu() {
		// A second menu in the same test needs the main screen running again, since the first
		// openMenu stopped it.
		if (mainStopped)
			mainController.restart().start().resume();
		main.findViewById(R.id.btnMenu).performClick();
		GenericListActivity list = started(GenericListActivity.class).get();
		// The main screen stops only after the list has started, as when Android moves it behind
		// the list.
		mainController.pause().stop();
		mainStopped = true;
		return list;
	}

	/**
	 * Kept so that a test can send Back to the menu still lying under a dialog.
	 */
	private GenericListActivity list;

	private <T extends Activity> T pick(String entry, Class<T> dialog) {
		list = openMenu();
		ListView items = (ListView) list.findViewById(R.id.itemList);
		// Every item whose title matches is clicked, not only the first one.
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (((com.galrorex.android.net.fcd.DeviceStatus.GuiListItem) items.getAdapter().getItem(i)).title.equals(entry))
				shadowOf(items).performItemClick(i);
		// started waits for an activity of this class and drops any other activity the app started
		// in between.
		return started(dialog).get();
	}

	private void leave(Activity dialog) {
		// The dialog closes itself on the device's word; this waits up to waitFor's 20-second
		// limit.
		waitFor(dialog.getClass().getSimpleName() + " closed", dialog::isFinishing);
	}

	@Test
	public void menuListsTheEntriesAndBackExits() {
		GenericListActivity list = openMenu();
		assertEquals("Menu", label(list, R.id.lbMenu));
		// The stub's menu has seven entries.
		assertEquals(7, ((ListView) list.findViewById(R.id.itemList)).getAdapter().getCount());
		// Back is sent to the device as key 11 in an "sks" command, and the list then closes.
		list.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		waitReceived("{\"c\":\"sks\",\"p\":11}");
		leave(list);
	}

	@Test
	public void messageDialogAnswersWithItsButtons() {
		GenericDialogActivity dialog = pick("Message", GenericDialogActivity.class);
		assertEquals("Last answer: none", label(dialog, R.id.textMsg));
		LinearLayout buttons = (LinearLayout) dialog.findViewById(R.id.linearLayout1);
		assertEquals("Yes", ((Button) buttons.getChildAt(0)).getText().toString());
		// a dialog the device opens over this one replaces its buttons
		NetServiceManager net = NetServiceManager.getInstance();
		// The event is given straight to the dialog with a null payload; the dialog rebuilds its
		// buttons for the newly opened device dialog, which has two.
		dialog.onNetServiceEvent(net, NetServiceManager.EVENT_SESSION_STATUS_UPDATE, net.getSession().new FcdSessionEvent(STATUS_EVENT.STAT_UI_DIALOG_OPENED, null));
		assertEquals(2, buttons.getChildCount());
		// The first button closes the dialog and answers "1"; the next pick shows "Last answer:
		// Yes", so the stub kept the answer.
		buttons.getChildAt(0).performClick();
		assertTrue(dialog.isFinishing());
		waitReceived("{\"c\":\"lsl\",\"p\":\"1\"}");
		GenericDialogActivity again = pick("Message", GenericDialogActivity.class);
		assertEquals("Last answer: Yes", label(again, R.id.textMsg));
	}

	@Test
	public void valueDialogSendsTheDraggedValueAndCancelCloses() {
		GenericValueActivity value = pick("Value", GenericValueActivity.class);
		assertEquals("10", label(value, R.id.lbValue));
		SeekBar slider = (SeekBar) value.findViewById(R.id.valueSlider);
		// Progress 50 shows 10; the drag to 75 below is sent as 15.
		assertEquals(50, slider.getProgress());
		// The listener is called directly with fromUser true, as a user's drag would call it.
		shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 75, true);
		waitReceived("{\"c\":\"lsl\",\"p\":\"15\"}");
		// Accept sends key 16 without closing; Cancel then closes, and the next pick shows 15, the
		// dragged value.
		value.findViewById(R.id.btnAccept).performClick();
		waitReceived("{\"c\":\"sks\",\"p\":16}");
		value.findViewById(R.id.btnCancel).performClick();
		leave(value);
		assertEquals("15", label(pick("Value", GenericValueActivity.class), R.id.lbValue));
	}

	@Test
	public void textDialogAcceptsTheEditedText() {
		GenericStringActivity text = pick("Text", GenericStringActivity.class);
		EditText edit = (EditText) text.findViewById(R.id.editText);
		assertEquals("Hello", edit.getText().toString());
		edit.setText("Good evening");
		text.findViewById(R.id.btnAccept).performClick();
		waitReceived("{\"c\":\"lsl\",\"p\":\"Good evening\"}");
		GenericStringActivity again = pick("Text", GenericStringActivity.class);
		assertEquals("Good evening", ((EditText) again.findViewById(R.id.editText)).getText().toString());
		// Back under the dialog takes the device to its main screen, which closes the dialog
		list.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		leave(again);
	}

	@Test
	public void dateAndTimeDialogsSendThePickedValues() {
		GenericDateActivity date = pick("Date", GenericDateActivity.class);
		DatePicker picker = (DatePicker) date.findViewById(R.id.datePicker1);
		// The stub starts at 17 May 2024, 08:30. DatePicker months count from 0, so
		// updateDate(2025, 2, 9) is 9 March, sent as "2025-03-09 08:30:00 00" with the time
		// unchanged.
		assertEquals(2024, picker.getYear());
		assertEquals(Calendar.MAY, picker.getMonth());
		assertEquals(17, picker.getDayOfMonth());
		picker.updateDate(2025, 2, 9);
		date.findViewById(R.id.btnAccept).performClick();
		waitReceived("{\"c\":\"lsl\",\"p\":\"2025-03-09 08:30:00 00\"}");

		GenericTimeActivity time = pick("Time", GenericTimeActivity.class);
		TimePicker clock = (TimePicker) time.findViewById(R.id.TimePicker1);
		assertEquals(8, (int) clock.getCurrentHour());
		// The time dialog sends the date picked above with the new time, so both dialogs edit the
		// same stored value.
		clock.setCurrentHour(21);
		clock.setCurrentMinute(45);
		time.findViewById(R.id.btnAccept).performClick();
		waitReceived("{\"c\":\"lsl\",\"p\":\"2025-03-09 21:45:00 00\"}");

		GenericDateActivity again = pick("Date", GenericDateActivity.class);
		assertEquals(9, ((DatePicker) again.findViewById(R.id.datePicker1)).getDayOfMonth());
		assertEquals(Calendar.MARCH, ((DatePicker) again.findViewById(R.id.datePicker1)).getMonth());
		// Date, month and hour read back from new picks, showing that the device kept both edits.
		assertEquals(21, (int) ((TimePicker) pick("Time", GenericTimeActivity.class).findViewById(R.id.TimePicker1)).getCurrentHour());
		again.findViewById(R.id.btnCancel).performClick();
		assertTrue(again.isFinishing());
	}

	@Test
	public void progressDialogFollowsTheStepsAndClosesAtTheEnd() {
		GenericProgressActivity progress = pick("Progress", GenericProgressActivity.class);
		ProgressBar bar = (ProgressBar) progress.findViewById(R.id.progressBar);
		// The bar advances by itself; the test waits for half way, then for the dialog to close at
		// the end.
		waitFor("half way", () -> bar.getProgress() >= 50);
		leave(progress);
		assertEquals(100, bar.getProgress());
	}

	@Test
	public void radioDialogShowsTheSongSendsTheVolumeAndClosesOnLeaving() {
		RadioActivity radio = pick("Radio", RadioActivity.class);
		assertEquals("Radio", label(radio, R.id.textTitle));
		// The radio dialog shows the device's current song in the same "#n title" form as the main
		// screen.
		assertEquals("#1 Blue Night", label(radio, R.id.lbSong));
		SeekBar volume = (SeekBar) radio.findViewById(R.id.sliderVolume);
		// Dragging the volume to 0 sends level 30.
		shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 0, true);
		waitReceived("{\"c\":\"smv\",\"p\":30}");
		radio.findViewById(R.id.btnCancel).performClick();
		leave(radio);
	}
}
