/*
 * Carries a toast's text and duration to the main thread and shows it there when run, using the
 * application context rather than the caller's.
 */
package androidutil;

import android.content.Context;
import android.widget.Toast;

class ToastRunnable implements Runnable {
	private final Context context;
	private final String text;
	private final int duration;

	ToastRunnable(Context context, String text, int duration) {
		this.context = context;
		this.text = text;
		this.duration = duration;
	}

	@Override
	public void run() {
		Toast.makeText(context.getApplicationContext(), this.text,
				this.duration).show();
	}
}
