/*
 * Drives the login, register, activation-code and change-password screens under Robolectric
 * against a local API server that is started fresh for each test. Each test then checks both the
 * toasts the screens show and the state the server and ApiStorage end up in. A test opens a screen
 * with open, types with fill, presses with click and uses waitUntil to let network answers arrive
 * before asserting. Users and the tokens map are read straight from the server, so an assertion on
 * a user compares the very object the server holds.
 */
package com.belvetec.ang.ui

import android.app.Activity
import android.graphics.Rect
import android.os.Looper
import android.view.View
import com.belvetec.ang.R
import com.belvetec.ang.network.ApiService
import com.belvetec.ang.network.ApiStorage
import apiserver.ApiServer
import apiserver.meRoutes
import com.belvetec.ang.network.startApiServer
import com.belvetec.ang.network.waitUntil
import org.junit.After
import org.junit.Before
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    /**
     * Replaced in setUp before every test and stopped in tearDown, so no user, token or route
     * carries over between tests.
     */
    private lateinit var server: ApiServer

    @Before
    fun setUp() {
        server = startApiServer()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Takes the activity through setup (create, start, resume) so its views are laid out and
     * clickable before the test touches them.
     */
    private fun <T : Activity> open(type: Class<T>): T = Robolectric.buildActivity(type).setup().get()

    /**
     * Each pair is a view id and the text to type; type is called on the decor view, so the field
     * can be anywhere in the window.
     */
    private fun Activity.fill(vararg fields: Pair<Int, String>) = fields.forEach { (id, text) -> window.decorView.type(id, text) }

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Reading nextStartedActivity takes that intent off the shadow's queue, so a second call would
     * see the start after it.
     */
    private fun Activity.assertOpenedHome() =
        assertEquals(HomeActivity::class.java.name, shadowOf(this).nextStartedActivity.component?.className)

    @Test
    fun loginWithTheBoundPasswordOpensHome() {
        // The test relies on this user's password being password1, as the successful login below
        // shows.
        val user = server.emailUser()
        // Signing in first gives the device another account's token, so the token check below
        // shows the login replaced it.
        server.signIn()
        val login = open(LoginActivity::class.java)
        login.fill(R.id.etEmail to user.email!!, R.id.etPassword to "password1")
        login.click(R.id.btnLogin)
        // The request is answered asynchronously, so this waits until the screen closes, which
        // here marks a completed login.
        waitUntil { login.isFinishing }
        assertEquals(user, server.tokens[ApiStorage.token])
        assertEquals(user.email, ApiStorage.userEmail)
        assertEquals(2, ApiStorage.userIdentity)
        login.assertOpenedHome()
    }

    @Test
    fun loginChecksEmailAgreementAndServerAnswer() {
        val user = server.emailUser()
        val login = open(LoginActivity::class.java)
        // Reads the latest toast right after the click, which only works for checks made before
        // any request is sent; the wrong-password case below waits instead.
        fun submit(email: String, password: String): String? {
            login.fill(R.id.etEmail to email, R.id.etPassword to password)
            login.click(R.id.btnLogin)
            return ShadowToast.getTextOfLatestToast()
        }
        // An empty address and one with no domain suffix are both refused locally with the same
        // toast.
        assertEquals("邮箱格式不正确", submit("", "password1"))
        assertEquals("邮箱格式不正确", submit("user@mail", "password1"))
        // The agreement starts checked: this tap unchecks it, so the next submit is refused, and
        // the tap after it checks it again.
        login.click(R.id.agreeItem)
        assertEquals("请先同意用户协议与隐私政策", submit(user.email!!, "password1"))
        login.click(R.id.agreeItem)
        submit(user.email!!, "password2")
        // The server rejects password2, so this toast arrives asynchronously and the screen must
        // stay open.
        waitUntil { ShadowToast.getTextOfLatestToast() == "邮箱或密码错误" }
        assertFalse(login.isFinishing)
    }

    @Test
    fun registerBindsEmailAndPasswordToTheTourist() {
        // The tourist returned by signIn is the object the server updates, so the email and
        // password bound later can be read from it directly.
        val tourist = server.signIn()
        val register = open(RegisterActivity::class.java)
        // The form scrolls, so a small screen reaches the agreement under the links.
        val agree = register.findViewById<View>(R.id.agreeItem)
        agree.requestRectangleOnScreen(Rect(0, 0, agree.width, agree.height), true)
        // Runs the pending scroll on the main looper so the visibility check sees the new
        // position.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(agree.getGlobalVisibleRect(Rect()))
        // The tourist id makes the address unique among the server's users.
        val email = "new${tourist.id}@mail.com"
        register.fill(R.id.etEmail to email, R.id.etPassword to "password1", R.id.etPasswordConfirm to "password9")
        register.click(R.id.btnRegister)
        // The mismatched confirmation is caught before any request, so its toast is already there.
        assertEquals("两次密码不一致", ShadowToast.getTextOfLatestToast())
        register.fill(R.id.etPasswordConfirm to "password1")
        // An answer the screen cannot read is shown as a failure and the form stays.
        server.route("/api/v1/user/bind_email") { server.ok(listOf<Any>()) }
        register.click(R.id.btnRegister)
        waitUntil { ShadowToast.getTextOfLatestToast() == "注册失败" }
        // Registers the normal routes again in place of the empty-list answer, so the same form
        // now submits successfully.
        server.meRoutes()
        register.click(R.id.btnRegister)
        waitUntil { register.isFinishing }
        assertEquals(email, tourist.email)
        assertEquals("password1", tourist.password)
        assertEquals(tourist, server.tokens[ApiStorage.token])
        register.assertOpenedHome()
    }

    @Test
    fun activationCodeLogsThisDeviceIntoItsOwner() {
        val owner = server.emailUser()
        // Called before signIn, so the code is created under whatever account ApiService acts as
        // at this point; the last assertion shows that is owner.
        val created = runBlocking { ApiService.shareDeviceCode(emptyMap()) }
        assertEquals(200, created.code)
        // Takes the code of the first entry in share_code_list from the device list answer.
        val code = runBlocking { ApiService.deviceList(emptyMap()) }.data!!.asJsonObject
            .getAsJsonArray("share_code_list")[0].asJsonObject["code"].asString
        // Moves the device to a fresh account, so the activation login has a different token to
        // replace.
        server.signIn()
        val login = open(ActivationLoginActivity::class.java)
        login.fill(R.id.etCode to code)
        login.click(R.id.btnLogin)
        waitUntil { login.isFinishing }
        assertEquals(owner, server.tokens[ApiStorage.token])
        login.assertOpenedHome()
    }

    @Test
    fun editPasswordReplacesTheBoundPassword() {
        val user = server.emailUser()
        val edit = open(EditPasswordActivity::class.java)
        // password0 is not the current password, so the server answers with the wrong-old-password
        // toast and the screen stays open.
        edit.fill(R.id.etOldPassword to "password0", R.id.etPassword to "password2", R.id.etPasswordConfirm to "password2")
        edit.click(R.id.btnSubmit)
        waitUntil { ShadowToast.getTextOfLatestToast() == "原密码错误" }
        edit.fill(R.id.etOldPassword to "password1")
        edit.click(R.id.btnSubmit)
        waitUntil { edit.isFinishing }
        // user is the server's own object, so this shows the new password was stored there.
        assertEquals("password2", user.password)
    }
}
