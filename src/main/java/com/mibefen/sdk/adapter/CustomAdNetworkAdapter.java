package com.mibefen.sdk.adapter;

import com.mibefen.sdk.engine.AdSdk;

import org.jetbrains.annotations.NotNull;

import p.haeg.w.AdQualityService;

public interface CustomAdNetworkAdapter {

    /**
     * Returns the adapter's custom ad network AdSdk.
     *
     * @return {@link com.mibefen.sdk.engine.AdSdk} The custom ad network AdSdk of the adapter.
     */
    @NotNull
    AdSdk getCustomAdNetworkAdSdk();

    /**
     * Returns the adapter's custom ad network code version.
     *
     * @return {@link String} The version (name) of the adapter.
     */
    @NotNull
    String getAdapterVersion();


    /**
     * Hands the adapter protocol to the ad quality service.
     *
     * @return Returns a boolean indicating whether the adapter has an ad network to register.
     */
    boolean initAdQualityService(@NotNull AdQualityAdNetworkProtocol adapterProtocol);

    /**
     * Shared default for implementers. It returns true only after handing the protocol on for an
     * ad SDK other than NONE.
     */
    final class DefaultImpls {
        public static boolean initAdQualityService(@NotNull CustomAdNetworkAdapter adapter,
                @NotNull AdQualityAdNetworkProtocol adapterProtocol) {
            // The null check still runs despite @NotNull, because Java does not enforce the
            // annotation at runtime. NONE means there is nothing to register.
            if (adapter.getCustomAdNetworkAdSdk() != null && adapter.getCustomAdNetworkAdSdk() != AdSdk.NONE) {
                AdQualityService.INSTANCE.register(adapter.getCustomAdNetworkAdSdk(), adapterProtocol);
                return true;
            }

            return false;
        }
    }
}
