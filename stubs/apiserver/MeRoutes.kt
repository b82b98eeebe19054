// Stand-in routes of the account screens: email login, binding an email, activation-code login, password change, rich text, FAQ.
package apiserver

private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

/**
 * State: each User's email and password (bound by bind_email, checked by email_login and edit_password), the
 * operator's pages in `extra["rich_text"]` (key -> HTML) and its FAQ in `extra["questions"]` ({title, content}).
 * Activation codes are the ones share_device_code keeps in each owner's `extra["share_codes"]`.
 */
@Suppress("UNCHECKED_CAST")
fun ApiServer.meRoutes() {
    extra["rich_text"] = mutableMapOf(
        "userAgreement" to "<h3>用户协议</h3><p>使用本服务即表示同意本协议。</p>",
        "privacyPolicy" to "<h3>隐私政策</h3><p>我们仅收集提供服务所需的设备信息。</p>",
        "aboutUs" to "<h3>关于我们</h3><p>安全稳定的网络加速服务。</p>",
    )
    extra["questions"] = mutableListOf(
        mapOf("title" to "充值不了怎么做？", "content" to "请更换支付方式后重试，或联系在线客服。"),
        mapOf("title" to "节点连接没网络怎么做？", "content" to "请断开后切换其他节点重新连接。"),
        mapOf("title" to "充值没到账怎么办？", "content" to "请在购买记录中查看订单状态，并联系客服处理。"),
        mapOf("title" to "节点速度慢怎么办？", "content" to "请在节点列表中选择延迟更低的节点。"),
    )

    userRoute("/api/v1/user/bind_email") { call, user ->
        val email = call.str("email")?.trim().orEmpty()
        val password = call.str("password").orEmpty()
        val inviter = call.str("invite_code")?.let { code -> users.firstOrNull { it.inviteCode.equals(code, ignoreCase = true) } }
        when {
            !EMAIL.matches(email) -> fail(400, "邮箱格式不正确")
            password.length < 8 -> fail(400, "密码不能小于8位")
            user.identity == 2 -> fail(400, "该账号已绑定邮箱")
            users.any { it.email.equals(email, ignoreCase = true) } -> fail(400, "该邮箱已注册")
            call.str("invite_code") != null && (inviter == null || inviter == user) -> fail(400, "邀请码不存在")
            else -> {
                user.email = email
                user.password = password
                user.identity = 2
                if (user.invitedBy == null) user.invitedBy = inviter
                user.touchDevice(call)
                ok(mapOf("token" to issueToken(user)))
            }
        }
    }
    route("/api/v1/user/email_login") { call ->
        val user = users.firstOrNull { it.email != null && it.email.equals(call.str("email")?.trim(), ignoreCase = true) }
        if (user?.password == null || user.password != call.str("password")) return@route fail(400, "邮箱或密码错误")
        user.touchDevice(call)
        ok(mapOf("token" to issueToken(user)))
    }
    route("/api/v1/user/share_device_code_login") { call ->
        val code = call.str("code")?.trim().orEmpty()
        val (owner, entry) = users.firstNotNullOfOrNull { u ->
            (u.extra["share_codes"] as? List<MutableMap<String, Any?>>)?.firstOrNull { it["code"] == code }?.let { u to it }
        } ?: return@route fail(400, "激活码不存在")
        if (entry["activated_at"] != null) return@route fail(400, "激活码已被使用")
        entry["activated_at"] = ApiServer.now()
        entry["status"] = 1
        entry["bind_user_invite_code"] = call.user?.inviteCode
        owner.touchDevice(call)
        ok(mapOf("token" to issueToken(owner)))
    }
    userRoute("/api/v1/user/edit_password") { call, user ->
        val password = call.str("password").orEmpty()
        when {
            user.identity != 2 -> fail(400, "请先绑定邮箱")
            call.str("old_password") != user.password -> fail(400, "原密码错误")
            password.length < 8 -> fail(400, "密码不能小于8位")
            else -> {
                user.password = password
                ok()
            }
        }
    }
    route("/api/v1/user/rich_text") { call ->
        val content = (extra["rich_text"] as Map<String, String>)[call.str("key")] ?: return@route fail(404, "内容不存在")
        ok(mapOf("key" to call.str("key"), "content" to content))
    }
    route("/api/v1/user/question_list") { ok(extra["questions"]) }
}
