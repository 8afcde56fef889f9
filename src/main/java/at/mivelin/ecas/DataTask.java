/*
 * Runs a CSV export, a CSV import or a virtual meter update off the main thread, chosen by the
 * TaskParams type given at construction. onPreExecute shows a progress dialog with a message for
 * that type, doInBackground hands the string arguments to runInBackground, and onPostExecute
 * dismisses the dialog and reports the result. The context must implement TaskListener, because
 * showResult casts it to call onTaskFinished.
 */
package at.mivelin.ecas;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

public class DataTask extends AsyncTask<String, Void, Boolean> {

	private ProgressDialog progressDialog = null;
	private final Context context;
	private final EcasApp app;
	private String errorMessage = null;
	private TaskParams params = null;

	public DataTask(EcasApp application, Context ctx, TaskParams params) {
		this.context = ctx;
		this.params = params;
		this.app = application;
	}

	/**
	 * param[0] is a meter id, or for UPDATE_VMETER a pipe-separated id list such as "3|7", which
	 * is split into 3 and 7. param[1] is a file path or database path. A non-numeric id throws
	 * NumberFormatException.
	 */
	protected Boolean runInBackground(String... param) {
		boolean result = false;
        MeterDatabase store = app.getStore();

		switch(params.type) {
		case EXPORT_CSV:
			result = store.exportCsv(Long.parseLong(param[0]), param[1]);
			break;
		case IMPORT_CSV:
			long meterId = Long.parseLong(param[0]);
			result = store.importCsv(meterId, param[1]);
			// Readings are recalculated only after a successful import.
			if (result) 
				store.recalculate(context, meterId, "", false, false);
			break;
		case UPDATE_VMETER:
			String[] sourceMeters = param[0].split("\\|");
			String dbpath = param[1];

			for (int i = 0; i < sourceMeters.length; i++) {
				long sourceId = Long.parseLong(sourceMeters[i]);
				store.recomputeVirtualMeter(sourceId, dbpath);
			}
			// The update reports true whatever each recomputeVirtualMeter call did.
			result = true;
			break;
		}

		return result;
	}
	
	protected void showResult(Boolean result) {
		if (progressDialog.isShowing()) {
			// Dismiss can throw IllegalArgumentException once the dialog's window is detached. The
			// exception is ignored so the listener still gets the result.
			try {
				progressDialog.dismiss();
			}
			catch (IllegalArgumentException ex) {
				// dialog no longer attached
			}			
		}
		
		if (errorMessage != null) {
			Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
		}
		((TaskListener) context).onTaskFinished(params, result);
	}
	
	@Override
	protected Boolean doInBackground(String... param) {
		return runInBackground(param);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		showResult(result);
	}

	@Override
	protected void onPreExecute() {
		progressDialog = new ProgressDialog(context);
		
		switch(params.type) {
		case EXPORT_CSV:
			progressDialog.setMessage(context.getResources().getText(R.string.exporting_db));
			break;
		case IMPORT_CSV:
			progressDialog.setMessage(context.getResources().getText(R.string.importing_db));
			break;
		case UPDATE_VMETER:
			progressDialog.setMessage(context.getResources().getText(R.string.update_vmeter));
			break;
		default:
			return;
		}

		progressDialog.show();
	}
}
