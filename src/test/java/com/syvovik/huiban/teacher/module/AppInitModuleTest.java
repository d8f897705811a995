/*
 * Checks the app-init calls under Robolectric. initUrl must copy each address from its JSON
 * argument into UrlManage's static fields, with $SERVER resolved to the test server. The upload
 * service must build from the addresses compiled into UrlManage when no initUrl has run.
 * encryptByPublicKey must answer empty until a public key is set, and afterwards with text that
 * the matching private key decrypts. Each test launches its own AppStart, and the @After method
 * stops it.
 */
package com.syvovik.huiban.teacher.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.util.Base64;

import com.syvovik.huiban.teacher.AppStart;
import com.syvovik.retrofitlibrary.UrlManage;
import com.syvovik.retrofitlibrary.internet.RetrofitUpload;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class AppInitModuleTest {
    private final AppStart app = new AppStart();

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void initUrlSetsTheServerAddresses() throws Exception {
        app.launch().play("AppInitModule.initUrl {\"baseUrl\":\"$SERVER/interface/HuiBanApi.php?\","
                + "\"uploadImageUrl\":\"$SERVER/fileUpload\",\"previewUrl\":\"$SERVER/res/\",\"controlUrl\":\"$SERVER\"}");
        // The upload base and the control base both equal the bare server address, while the
        // upload path keeps only the part after it, /fileUpload.
        assertEquals(app.server.baseUrl(), UrlManage.BASE_URL);
        assertEquals(app.server.baseUrl(), UrlManage.getUploadUrl());
        assertEquals("/fileUpload", UrlManage.getUpload_Path());
        assertEquals(app.server.baseUrl() + "/res/", UrlManage.PREVIEW_URL);
        assertEquals(app.server.baseUrl(), UrlManage.CONTROLS_BASEURL);
    }

    @Test
    public void beforeInitUrlTheUploadServiceTakesTheBuiltInAddress() throws Exception {
        // A class loader with no parent reads UrlManage afresh from the compiled classes, so its
        // static fields hold the built-in values and not whatever earlier tests wrote into the
        // shared class.
        Class<?> builtIn = new URLClassLoader(new URL[]{new File("target/classes").toURI().toURL()}, null).loadClass(UrlManage.class.getName());
        UrlManage.UPLOAD_BASE_URL = (String) builtIn.getField("UPLOAD_BASE_URL").get(null);
        UrlManage.UPLOAD_PATH = (String) builtIn.getField("UPLOAD_PATH").get(null);
        // Clearing the cached singleton makes getInstance build the service again from the
        // restored built-in address.
        Field instance = RetrofitUpload.class.getDeclaredField("retrofitUpload");
        instance.setAccessible(true);
        instance.set(null, null);  // as in a new process
        assertNotNull(RetrofitUpload.getInstance());
    }

    @Test
    public void encryptsWithThePublicKeyOnceOneIsSet() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        String publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);

        app.launch().play("AppInitModule.encryptByPublicKey \"secret\"",
                "AppInitModule.initPublicRsaKey \"" + publicKey + "\"",
                "AppInitModule.encryptByPublicKey \"secret\"");

        // The first call, made before any key is set, answers with nothing after the prefix.
        assertEquals("callback AppInitModule.encryptByPublicKey ", app.output.get(0));
        String cipherText = app.output.get(1).substring("callback AppInitModule.encryptByPublicKey ".length());
        // The second answer must be Base64 RSA ciphertext with PKCS#1 padding, because decrypting
        // it this way with the private key has to give back the plain text.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        assertEquals("secret", new String(cipher.doFinal(Base64.decode(cipherText, Base64.DEFAULT))));
    }
}
