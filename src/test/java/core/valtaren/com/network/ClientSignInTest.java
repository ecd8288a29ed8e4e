package core.valtaren.com.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import core.valtaren.com.user.UserMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Sign-up and sign-in through the app's client against the document service stand-in: the
 * transport turns a {"success":false} reply into a failure with its error, and a sign-in fills the
 * user's credentials and info.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientSignInTest extends DocServerTestBase {

    @Test
    public void wrongPasswordIsRefusedAndTheRightOneSignsIn() throws Exception {
        signUp();

        NetworkManager.NetworkResult refused = call(l -> nm.loginWithEmailPassword(EMAIL, "wrong", false, l));
        assertFalse(refused.isSucces());
        assertNotNull(refused.getErrorMessage());

        assertTrue(call(l -> nm.loginWithEmailPassword(EMAIL, PASSWORD, false, l)).isSucces());
        assertTrue(UserMgr.getInstance().isLogged());
        assertEquals(EMAIL, UserMgr.getInstance().getUserInfo().getEmail());
    }

    @Test
    public void aFolderCreatedInAnAccountIsListedThere() throws Exception {
        signUp();
        assertTrue(call(l -> nm.loginWithEmailPassword(EMAIL, PASSWORD, false, l)).isSucces());
        final core.valtaren.com.provider.DocumentAccount account = addAccount("Work");

        assertTrue(call(l -> nm.createFolder("Plans", account, l)).isSucces());

        boolean listed = false;
        for (core.valtaren.com.models.Document doc : list(account.getFullPath())) {
            listed |= doc.getName().equals("Plans") && doc.isFolder();
        }
        assertTrue(listed);
    }
}
