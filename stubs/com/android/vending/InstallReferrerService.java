// Stand-in for the Play Store's install-referrer service: a local Binder that answers the
// referrer request (transaction 1) with the referrer it holds for one package.
package com.android.vending;

import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;

public final class InstallReferrerService extends Binder {
    private static final String DESCRIPTOR = "com.google.android.finsky.externalreferrer.IGetInstallReferrerService";
    private final String packageName;
    private final String referrer;

    public InstallReferrerService(String packageName, String referrer) {
        this.packageName = packageName;
        this.referrer = referrer;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (code != FIRST_CALL_TRANSACTION) {
            return false;
        }
        data.enforceInterface(DESCRIPTOR);
        Bundle request = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : new Bundle();
        Bundle details = new Bundle();
        // Another package's request gets a Bundle without a referrer.
        if (packageName.equals(request.getString("package_name"))) {
            details.putString("install_referrer", referrer);
        }
        reply.writeNoException();
        reply.writeInt(1);
        details.writeToParcel(reply, 0);
        return true;
    }
}
