/*
 * Asks the user to confirm a pending action and reports the answer to the hosting activity. The
 * caller stores an action type and an id with setPendingAction before the dialog is shown.
 * onCreateDialog picks the message from the type and wires the yes and no buttons to onConfirmed
 * and onDeclined on the listener taken from the activity in onAttach. The action and id survive
 * recreation through the instance-state bundle and are restored before the message is chosen.
 */
package at.mivelin.ecas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class ConfirmDialogFragment extends DialogFragment {
	enum ActionType {DB_IMPORT, DB_EXPORT, CSV_IMPORT, CSV_EXPORT,
		DEL_METER, DEL_READING};
	
	public class PendingAction {
		ActionType action;
		long id;
	}
	
	public interface ConfirmDialogListener {
		void onConfirmed(PendingAction action);
		void onDeclined(PendingAction action);
	}

	/**
	 * The same instance is handed to both button callbacks, so the listener sees whatever action
	 * and id were set last.
	 */
	PendingAction pending=new PendingAction();
	private ConfirmDialogListener listener;
	
	private int messageId(ActionType a) {
		// Any type without a case, CSV_EXPORT among them, keeps this fallback message.
		int msgId=R.string.empty;
		
		switch(a) {
		case DB_IMPORT:
			msgId=R.string.check_import;
			break;
		case DB_EXPORT:
			msgId=R.string.check_export;
			break;
		case CSV_IMPORT:
			msgId=R.string.check_csvimp;
			break;
		case DEL_METER:
			msgId=R.string.check_delete;
			break;
		case DEL_READING:
			msgId=R.string.check_delreading;
			break;
		}
		
		return msgId;
	}

	/**
	 * Must be called before the dialog is first created; onSaveInstanceState keeps the action for
	 * a recreated dialog. A null action makes the switch in messageId throw.
	 */
	public void setPendingAction(ActionType action, long id) {
		pending.action=action;
		pending.id=id;
	}

	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host activity must implement ConfirmDialogListener; this cast is the only way
            // the buttons reach it.
            listener=(ConfirmDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener");
        }
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("at.mivelin.ecas.action", pending.action);
		outState.putLong("at.mivelin.ecas.id", pending.id);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Restoring before the message is built matters: a recreated fragment would otherwise have
		// a null action, and messageId would fail on it.
		if (savedInstanceState != null)
			setPendingAction((ActionType) savedInstanceState.getSerializable("at.mivelin.ecas.action"),
					savedInstanceState.getLong("at.mivelin.ecas.id"));
		AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
		builder.setMessage(messageId(pending.action))
			.setPositiveButton(R.string.btn_yes,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					listener.onConfirmed(pending);
				}
			})
			.setNegativeButton(R.string.btn_no,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					listener.onDeclined(pending);
				}
			}
		);
		
		return builder.create();
	}
}
