package com.syvovik.huiban.teacher;

/**
 * Calls-file lines the tests share.
 */
public final class Calls {
    /** The server addresses, pointed at the server stand-in, and an upload key. */
    public static final String[] INIT = {
            "AppInitModule.initUrl {\"baseUrl\":\"$SERVER/interface/HuiBanApi.php?\",\"uploadImageUrl\":\"$SERVER/fileUpload\","
                    + "\"previewUrl\":\"$SERVER/res/\",\"controlUrl\":\"$SERVER\"}",
            "AppInitModule.initPublicRsaKey \"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDilOUgRXugezrqSfNmp3EFh5a6g2ICP0RFo0kef5aFArkBupTBzOyIxM"
                    + "mtiqR361snNw+Vkdi+eQuB0y2FF3VrXAudYCEqajzDcPpiX6nZsa+LjT2dirz0wOPPE6Pp9kCmKcruqcaj7tH/C3dA3MuzhnVs1L0fhWM280xp+iotXQIDAQAB\""};

    private Calls() {
    }
}
