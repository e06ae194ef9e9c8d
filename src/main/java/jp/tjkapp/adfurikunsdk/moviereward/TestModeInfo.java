package jp.tjkapp.adfurikunsdk.moviereward;

/**
 * Test-mode settings for the ad networks.
 */
class TestModeInfo {
    /**
     * Hashed id of the test device that the 6016 network serves test ads to.
     */
    static String fanHash = "";
}
