package space.selteria.app

import android.content.Context

/**
 * SessionStore – جلسة المستخدم كما حفظها تسجيل الدخول في SharedPreferences: عنوان الخادم ورمز الوصول.
 */
class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    fun apiBaseUrl(): String = prefs.getString("api_base_url", null).orEmpty()

    fun accessToken(): String = prefs.getString("access_token", null).orEmpty()
}
