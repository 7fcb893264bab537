/*
 * Stand-in for the operator's community server SDK on the host. There is no network: this copy
 * keeps in memory what the game sends (the user name, the submitted scores) and answers every
 * request from that through the CommunityListener callbacks. The answer comes from another thread
 * about 150 ms after the request returns, as the real SDK answers after a network round trip.
 * Only CLDC 1.1 / MIDP 2.0 classes are used, since it ships in the MIDlet jar.
 */
package unnamed;

import java.util.Vector;
import javax.microedition.midlet.MIDlet;

@SuppressWarnings("unchecked")
public class CommunityService
{
    /** Best scores, best first (at most 5), filled by fetchCatalog. */
    public static int[] catalogIds;
    /** Player names parallel to catalogIds. */
    public static String[] catalogNames;
    /** The player's own place in the whole table, 1-based; 0 = not ranked. */
    public static int catalogCount;
    /** Not 0 once catalogIds and catalogNames hold a fetched table. */
    public static int catalogReady;

    private static final int TABLE_SIZE = 5;
    private static final int STEP_DELAY = 50;

    private static String language;

    private final MIDlet midlet;
    /** Name accepted by sendData; null until then. */
    private String userName;
    /** Best score per player: names and Integer scores, parallel. */
    private final Vector names = new Vector();
    private final Vector scores = new Vector();
    /** Submitted scores, oldest first: "name: score". */
    private final Vector history = new Vector();

    public CommunityService(MIDlet midlet)
    {
        this.midlet = midlet;
    }

    public static void setLanguage(MIDlet midlet, String code)
    {
        language = code;
    }

    /** Answers with the known user name (onUserKnown), or -40 (no user yet) through onNoUser. */
    public void requestData(CommunityListener listener)
    {
        answer(0, null, null, 0, listener);
    }

    /**
     * Registers (extra = the PIN) or logs in with name data. An empty name is refused with -1002
     * (invalid name) and a PIN of fewer than 4 digits with -1001 (wrong password) through
     * onSignInError; any other name is kept and confirmed with onSignedIn.
     */
    public void sendData(String data, String extra, CommunityListener listener)
    {
        answer(1, data, extra, 0, listener);
    }

    /** Fills the static catalog fields from the kept scores, then onHighscores. */
    public void fetchCatalog(CommunityListener listener)
    {
        answer(2, null, null, 0, listener);
    }

    /** Ranking for a range: onRanking for a valid range index, onRankingFailed otherwise. */
    public void requestItem(int rangeIndex, CommunityListener listener)
    {
        answer(3, null, null, rangeIndex, listener);
    }

    /** News: the latest submitted scores, newest first, through onNews. */
    public void syncData(CommunityListener listener)
    {
        answer(4, null, null, 0, listener);
    }

    /** Keeps score for the current user, then onScoreSubmitted(place, "Place n of m"). */
    public void selectCatalog(int score, CommunityListener listener)
    {
        answer(5, null, null, score, listener);
    }

    private void answer(final int request, final String text, final String extra, final int value,
            final CommunityListener listener)
    {
        new Thread() {
            public void run()
            {
                progress(listener);
                synchronized(CommunityService.this)
                {
                    respond(request, text, extra, value, listener);
                }
            }
        }.start();
    }

    /** The progress banners 1, 2, 3, spread over about 150 ms. */
    private static void progress(CommunityListener listener)
    {
        for(int step = 1; step <= 3; step++)
        {
            listener.onProgress(step);
            try
            {
                Thread.sleep(STEP_DELAY);
            }
            catch(InterruptedException _ex) {}
        }
    }

    private void respond(int request, String text, String extra, int value, CommunityListener listener)
    {
        switch(request)
        {
        case 0:
            if(userName != null)
                listener.onUserKnown(userName);
            else
                listener.onNoUser(-40);
            break;

        case 1:
            if(text == null || text.trim().length() == 0)
            {
                listener.onSignInError(-1002);
            }
            else if(extra != null && extra.trim().length() < 4)
            {
                listener.onSignInError(-1001);
            }
            else
            {
                userName = text.trim();
                listener.onSignedIn();
            }
            break;

        case 2:
            fillCatalog();
            listener.onHighscores();
            break;

        case 3:
            if(value >= 0)
                listener.onRanking();
            else
                listener.onRankingFailed();
            break;

        case 4:
            Vector news = new Vector();
            for(int i = history.size() - 1; i >= 0 && news.size() < TABLE_SIZE; i--)
                news.addElement(history.elementAt(i));
            listener.onNews(news);
            break;

        case 5:
            String name = currentName();
            keepScore(name, value);
            history.addElement(name + ": " + value);
            int place = placeOf(name);
            listener.onScoreSubmitted(place, "Place " + place + " of " + names.size());
            break;
        }
    }

    /**
     * The name sent in this run. A game that skipped the sign-in, or kept its user from an
     * earlier run, has sent none and plays as "Player".
     */
    private String currentName()
    {
        return userName != null ? userName : "Player";
    }

    /** Keeps the best score per name, the list sorted best first. */
    private void keepScore(String name, int score)
    {
        int old = names.indexOf(name);
        if(old >= 0)
        {
            if(((Integer)scores.elementAt(old)).intValue() >= score)
                return;
            names.removeElementAt(old);
            scores.removeElementAt(old);
        }
        int at = 0;
        while(at < scores.size() && ((Integer)scores.elementAt(at)).intValue() >= score)
            at++;
        names.insertElementAt(name, at);
        scores.insertElementAt(new Integer(score), at);
    }

    /** 1-based place of name in the table, 0 when it has no score. */
    private int placeOf(String name)
    {
        return names.indexOf(name) + 1;
    }

    private void fillCatalog()
    {
        int count = Math.min(TABLE_SIZE, names.size());
        int[] ids = new int[count];
        String[] values = new String[count];
        for(int i = 0; i < count; i++)
        {
            ids[i] = ((Integer)scores.elementAt(i)).intValue();
            values[i] = (String)names.elementAt(i);
        }
        catalogIds = ids;
        catalogNames = values;
        catalogCount = placeOf(currentName());
        // An empty table counts as not ready: the game then reports that there are no scores.
        catalogReady = count > 0 ? 1 : 0;
    }
}
