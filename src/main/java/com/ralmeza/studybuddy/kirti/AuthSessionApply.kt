package com.ralmeza.studybuddy.kirti

import com.ralmeza.studybuddy.account.AuthSession
import java.net.HttpURLConnection

/** Applies the session to each outgoing connection. */
private class AuthSessionApply(private val session: AuthSession) : (HttpURLConnection) -> Unit {
    /**
     * All header or auth work happens in session.apply; this holds nothing else.
     */
    override fun invoke(conn: HttpURLConnection) = session.apply(conn)
}
