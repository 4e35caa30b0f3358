// Stand-in for the Methode web application library: the repository session of an skey. The
// file sessions.properties in the repository root maps each skey to "user,team"; an skey it
// doesn't hold gets a session that the repository refuses.
package web;

import com.evmefen.wa.util.EomDb;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import javax.servlet.http.HttpSession;

public class SessionData
{
    private final EomDb eomDb;

    private SessionData(EomDb eomDb)
    {
        this.eomDb = eomDb;
    }

    public static SessionData getSessionData(String skey)
    {
        Properties sessions = new Properties();
        try(InputStream in = Files.newInputStream(EomDb.root().resolve("sessions.properties")))
        {
            sessions.load(in);
        } catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
        String session = skey == null ? null : sessions.getProperty(skey);
        if(session == null)
            return new SessionData(new EomDb(null, null));
        String[] userAndTeam = session.split(",", 2);
        return new SessionData(new EomDb(userAndTeam[0].trim(), userAndTeam.length > 1 ? userAndTeam[1].trim() : ""));
    }

    /** Keeps the session data in the HTTP session. */
    public static void refresh(HttpSession session, SessionData data)
    {
        session.setAttribute(SessionData.class.getName(), data);
    }

    public EomDb getEomDb()
    {
        return eomDb;
    }
}
