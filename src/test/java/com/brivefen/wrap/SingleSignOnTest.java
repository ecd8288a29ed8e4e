package com.brivefen.wrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.brivefen.wrap.auth.SSOToken;
import com.brivefen.wrap.auth.provider.SAMLAuthenticationProvider;
import com.brivefen.wrap.auth.sso.InterappService;
import com.brivefen.wrap.auth.sso.SSOConstant;
import com.valtaren.primadeskenterprise.activities.WelcomeActivity;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.cookie.Cookie;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Single sign-on from the app's start: the stand-in's identity provider (saml, sm) and inter-app. */
@RunWith(RobolectricTestRunner.class)
public class SingleSignOnTest {
    @Before
    public void setUp() throws Exception {
        WrapperTestSupport.startServer();
        WrapperTestSupport.freshProcess();
    }

    @After
    public void plainSignInAgain() throws Exception {
        WrapperTestSupport.admin("sso", "type=");
        WrapperTestSupport.admin("challenge", "target=");
    }

    @Test
    public void samlSignInPageRefusesWrongPasswordAndLandsInTheAppAfterTheRightOne() throws Exception {
        WrapperTestSupport.admin("sso", "type=saml");
        Activity authenticator = WrapperTestSupport.authenticatorFromStart();
        WebView web = webView(authenticator);

        String refused = browse(web, WrapperTestSupport.USER, "wrong");
        assertFalse(refused, refused.endsWith("/idp/done"));
        assertFalse(Auth.isAuthenticated());

        assertTrue(browse(web, WrapperTestSupport.USER, WrapperTestSupport.PASSWORD).endsWith("/idp/done"));
        assertLandsInTheApp(authenticator);
    }

    @Test
    public void smSignInLandsInTheApp() throws Exception {
        WrapperTestSupport.admin("sso", "type=sm");
        Activity authenticator = WrapperTestSupport.authenticatorFromStart();
        browse(webView(authenticator), WrapperTestSupport.USER, WrapperTestSupport.PASSWORD);
        assertLandsInTheApp(authenticator);
    }

    @Test
    public void interAppSignInTakesTheSignedInPeerAppsAnswerAndLandsInTheApp() throws Exception {
        // The peer wrapped app signs in first; on this device stand-in the peer is this app itself,
        // whose InterappService answers the bind, and its process keeps its keys and credentials.
        WrapperTestSupport.signInFromStart();
        String kekOnline = SSOConstant.kekOnline;
        UsernamePasswordCredentials upc = Utility.upc;
        WrapperTestSupport.freshProcess();
        SSOConstant.kekOnline = kekOnline;
        Utility.upc = upc;
        Application app = RuntimeEnvironment.getApplication();
        ComponentName peer = new ComponentName(app.getPackageName(), InterappService.class.getName());
        Intent bind = new Intent().setComponent(peer);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, peer,
                Robolectric.setupService(InterappService.class).onBind(bind));
        WrapperTestSupport.admin("challenge", "target=" + app.getPackageName());

        assertLandsInTheApp(WrapperTestSupport.authenticatorFromStart());
    }

    @Test
    public void cookieValuesKeepTheirEqualsSigns() throws Exception {
        // The app-center cookies kept at the web sign-in's end, e.g. a Base64 value with padding
        CookieManager.getInstance().setCookie(Policy.bakedInPrefixURL(), "ACSESSION=YWJjZA==");
        SAMLAuthenticationProvider.setACcookie();
        List<SSOToken> kept = SAMLAuthenticationProvider.getACcookie();
        assertEquals("YWJjZA==", kept.get(kept.size() - 1).getValue());
        // The shared SSO cookies another wrapped app hands over (host:name=value;name=value)
        Cookie[] shared = SSOConstant.parseSAMLCookie("idp.example.com:SID=YWJjZA==;LANG=en");
        assertEquals("YWJjZA==", shared[0].getValue());
        assertEquals("en", shared[1].getValue());
    }

    private static void assertLandsInTheApp(Activity authenticator) throws Exception {
        WrapperTestSupport.waitFor(authenticator::isFinishing);
        assertTrue(Auth.isAuthenticated());
        assertTrue(Auth.isReadyToGo());
        // Signed in at the server too: the check-in after the sign-in handed over the user's keys.
        assertFalse(SSOConstant.kekOnline.isEmpty());
        Intent back = WrapperTestSupport.nextStarted();
        assertNotNull(back);
        assertEquals(WelcomeActivity.class.getName(), back.getComponent().getClassName());
    }

    /** The WebView of the web sign-in provider, once it has loaded its start page. */
    private static WebView webView(Activity authenticator) throws Exception {
        WebView[] web = new WebView[1];
        WrapperTestSupport.waitFor(() -> (web[0] = find(authenticator.getWindow().getDecorView())) != null
                && Shadows.shadowOf(web[0]).getLastLoadedUrl() != null);
        return web[0];
    }

    private static WebView find(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = find(((ViewGroup) v).getChildAt(i));
            if (w != null) {
                return w;
            }
        }
        return null;
    }

    /**
     * The browser's part, which Robolectric's WebView does not play: fetches the page the WebView
     * loaded, posts its form with the user's input, keeps the cookie it got in the CookieManager and
     * hands the page it lands on to the provider's WebViewClient. Returns that page's URL. (Its own
     * HTTP client: the app's network code makes its cookie jar the JVM's default one.)
     */
    private static String browse(WebView web, String user, String password) throws Exception {
        HttpClient browser = HttpClient.newHttpClient();
        URI page = URI.create(Shadows.shadowOf(web).getLastLoadedUrl());
        String html = browser.send(HttpRequest.newBuilder(page).build(), HttpResponse.BodyHandlers.ofString()).body();
        Matcher action = Pattern.compile("action=\"([^\"]*)\"").matcher(html);
        assertTrue(html, action.find());
        StringBuilder form = new StringBuilder("username=" + URLEncoder.encode(user, "UTF-8")
                + "&password=" + URLEncoder.encode(password, "UTF-8"));
        Matcher hidden = Pattern.compile("type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(html);
        while (hidden.find()) {
            form.append('&').append(hidden.group(1)).append('=').append(URLEncoder.encode(hidden.group(2), "UTF-8"));
        }
        URI post = page.resolve(action.group(1));
        HttpResponse<String> answer = browser.send(HttpRequest.newBuilder(post)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(), HttpResponse.BodyHandlers.ofString());
        answer.headers().firstValue("Set-Cookie").ifPresent(c -> CookieManager.getInstance().setCookie(post.toString(), c));
        String landing = post.resolve(answer.headers().firstValue("Location").orElse(post.toString())).toString();
        Shadows.shadowOf(web).getWebViewClient().onPageFinished(web, landing);
        return landing;
    }
}
