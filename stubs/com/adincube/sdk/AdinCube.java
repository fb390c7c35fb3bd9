// Stand-in for the AdinCube ad SDK, which can't be had here: it takes the app key and loads no ad.
package com.adincube.sdk;

public class AdinCube {

    public static void setAppKey(String appKey) {
    }

    public static class Banner {

        public static void load(BannerView bannerView) {
        }
    }
}
