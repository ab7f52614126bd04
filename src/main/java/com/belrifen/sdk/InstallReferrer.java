/*
 * Reads this app's install referrer through one raw binder transaction to an external service, and
 * hands the result to a Done callback on the main thread. read wraps the application context in an
 * Asking, which binds on the main looper and sets a timeout. Once connected, it runs the
 * transaction on a worker thread and posts the value back. Every ending goes through
 * Asking.answer, which unbinds and delivers the value once: a result, a failed bind, a disconnect,
 * a dead or null binding, or the timeout. A null value means no referrer was obtained.
 */
package com.belrifen.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

final class InstallReferrer {
    private static final String ACTION = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";
    private static final String DESCRIPTOR = "com.google.android.finsky.externalreferrer.IGetInstallReferrerService";
    private static final String PACKAGE = "com.android.vending";
    private static final String SERVICE = "com.google.android.finsky.externalreferrer.GetInstallReferrerService";
    /**
     * Five seconds counted from a successful bind; if no answer has arrived by then, run()
     * delivers null.
     */
    private static final long TIMEOUT_MS = 5000;

    /**
     * Receives the referrer, or null when none was obtained; it is called on the main thread, once
     * per read.
     */
    public interface Done {
        void with(String referrer);
    }

    private InstallReferrer() {
    }

    /**
     * Returns at once and the work happens asynchronously; the application context outlives any
     * activity, so the binding is not tied to one.
     */
    public static void read(Context context, Done done) {
        new Asking(context.getApplicationContext(), done).start();
    }

    /**
     * Performs a blocking transaction, which is why onServiceConnected calls it from a worker
     * thread.
     */
    public static String fetchReferrer(IBinder service, String packageName) {
        return ask(service, packageName);
    }

    // Raw binder call to the Play Store referrer service; returns null on any failure or empty referrer.
    private static String ask(IBinder service, String packageName) {
        // Both parcels come from the shared pool and go back in finally, whether the transaction
        // succeeds or throws.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        String referrer = null;
        try {
            Bundle request = new Bundle();
            request.putString("package_name", packageName);
            // Request layout: the interface token, then 1 to mark a non-null Bundle argument, then
            // the Bundle holding package_name, following the AIDL convention for a nullable
            // parcelable.
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeInt(1);
            request.writeToParcel(data, 0);
            // FIRST_CALL_TRANSACTION selects the interface's first method; flag 0 makes the call
            // synchronous, so reply is filled when it returns.
            service.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
            // A remote exception is rethrown here, lands in the catch and leaves referrer null.
            reply.readException();
            // A leading 0 means the service returned no Bundle, so referrer stays null.
            if (reply.readInt() != 0) {
                Bundle details = Bundle.CREATOR.createFromParcel(reply);
                String value = details.getString("install_referrer");
                // Both null and "" leave referrer null, so callers see one value for "no
                // referrer".
                if (value != null) {
                    if (!value.isEmpty()) {
                        referrer = value;
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            data.recycle();
            reply.recycle();
        }
        return referrer;
    }

    /**
     * One-shot request that is also its own timeout Runnable; bound and answered are only touched
     * on the main thread, which is why every path posts there before calling answer.
     */
    public static final class Asking implements ServiceConnection, Runnable {
        private final Context app;
        private boolean bound;
        private final Done done;
        /**
         * Guards against a second callback, for example the timeout firing after the worker has
         * already posted a value.
         */
        private boolean answered = false;
        private final Handler main = new Handler(Looper.getMainLooper());

        public Asking(Context app, Done done) {
            this.app = app;
            this.done = done;
        }

        /**
         * Binding is posted to the main looper, so bind, the timeout and answer all run on one
         * thread whatever thread calls start.
         */
        public void start() {
            this.main.post(new Runnable() {
                @Override
                public void run() {
                    Asking.this.bind();
                }
            });
        }

        private void bind() {
            Intent intent = new Intent(InstallReferrer.ACTION).setComponent(new ComponentName(InstallReferrer.PACKAGE, InstallReferrer.SERVICE));
            try {
                // A SecurityException counts as a failed bind.
                this.bound = this.app.bindService(intent, this, Context.BIND_AUTO_CREATE);
            } catch (SecurityException e) {
                this.bound = false;
            }
            if (this.bound) {
                // Answer with null if the service does not respond in time.
                this.main.postDelayed(this, InstallReferrer.TIMEOUT_MS);
            } else {
                // With no binding there is nothing to wait for, so null is delivered right away
                // and no timeout is set.
                answer(null);
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, final IBinder binder) {
            // Read on the main thread before the worker starts, so the worker only needs the
            // binder and this string.
            final String packageName = this.app.getPackageName();
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    final String value = InstallReferrer.fetchReferrer(binder, packageName);
                    // The value is posted back so that answer runs on the thread that owns the
                    // flags; if the timeout has already answered, this value is dropped.
                    Asking.this.main.post(new Runnable() {
                        @Override
                        public void run() {
                            Asking.this.answer(value);
                        }
                    });
                }
            }, "indie-ads-referrer");
            worker.start();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            answer(null);
        }

        @Override
        public void onBindingDied(ComponentName name) {
            answer(null);
        }

        @Override
        public void onNullBinding(ComponentName name) {
            answer(null);
        }

        @Override
        public void run() {
            answer(null);
        }

        private void answer(String value) {
            if (this.answered) {
                return;
            }
            this.answered = true;
            // Cancels the pending timeout; this object is itself the posted Runnable, so it is
            // also the token to remove.
            this.main.removeCallbacks(this);
            if (this.bound) {
                try {
                    // unbindService throws IllegalArgumentException for a connection that is not
                    // registered, and that case is ignored.
                    this.app.unbindService(this);
                } catch (IllegalArgumentException e) {
                }
            }
            // The callback runs after unbinding, on the main thread.
            this.done.with(value);
        }
    }
}
