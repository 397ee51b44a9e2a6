/*
 * Opens a local /bin/sh session from the launcher, builds the TerminalActivity it starts and takes
 * its TerminalView, then reads the pty's size back by typing "stty size". The tests check three
 * things. Rows and columns come from the view size less padding, divided by the character height
 * and width. A size that leaves no rows sends no resize. A zero or missing character size gives
 * one row and one column.
 */
package com.valmenex.terminal.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.server.auditor.ssh.client.testutil.AppHarness;
import com.valmenex.terminal.sessions.TerminalSession;
import com.valmenex.terminal.settings.TerminalSettings;
import com.valmenex.termius.libtermius.wrappers.TerminalConnectionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** TerminalActivity's view on a local shell; sizes read back from the pty. */
@RunWith(RobolectricTestRunner.class)
public class TerminalViewTest {

    /**
     * Matches a whole line holding two numbers, the rows and columns that stty size prints.
     */
    private static final Pattern SIZE = Pattern.compile("\n(\\d+ \\d+)\n");
    private AppHarness harness;
    private TerminalView view;
    private TerminalSession session;
    private String size;

    @Before
    public void setUp() {
        harness = AppHarness.start();
        TerminalConnectionManager.startTerminalSession(harness.launcher.get(),
                new Host("local", "local", new LocalProperties("/bin/sh")));
        view = Robolectric.buildActivity(TerminalActivity.class,
                AppHarness.nextStarted(shadowOf(harness.launcher.get()))).setup().get()
                .findViewById(R.id.terminal_view);
        session = view.getCurrentTerminalSession();
        // The first answer shows the shell is running and keeps the starting size for later
        // comparison.
        size = ptySize(); // the shell is up
    }

    @After
    public void tearDown() {
        harness.stop();
    }

    /** Rows and columns as the pty has them. */
    private String ptySize() {
        // Only text after this offset is searched, so an earlier size line is not read again.
        int from = session.getTerminalBuffer().getText().length();
        session.sendText("stty size\n");
        Matcher[] size = new Matcher[1];
        AppHarness.waitUntil("stty size", () -> (size[0] = SIZE.matcher(
                session.getTerminalBuffer().getText().substring(from))).find());
        return size[0].group(1);
    }

    @Test
    public void charSizeLessPaddingResizesTheSession() {
        TerminalSettings settings = new TerminalSettings(10, 20);
        view.setPadding(20, 20, 20, 20);
        view.setTerminalSettings(settings);
        assertSame(settings, ReflectionHelpers.getField(session.getTerminalEmulator(), "mTerminalSettings"));
        // Padding of 20 on each side removes 40 from each dimension; a view 440 high and 840 wide
        // would give (440-40)/20 = 20 rows and (840-40)/10 = 80 columns.
        assertEquals((view.getHeight() - 40) / 20 + " " + (view.getWidth() - 40) / 10, ptySize());
    }

    @Test
    public void noRowsSendNoResizeAndNoCharSizeGivesOne() {
        // A top padding larger than the view's height leaves no room, so the row count is 0.
        view.setPadding(0, view.getHeight() + 100, 0, 0);
        view.setTerminalSettings(new TerminalSettings(5, 10));
        assertEquals(0, view.getRows());
        assertEquals(size, ptySize());

        view.setTerminalSettings(new TerminalSettings(0, 0));
        assertEquals("1 1", view.getRows() + " " + view.getColumns());
        view.setTerminalSettings(null);
        assertEquals("1 1", view.getRows() + " " + view.getColumns());
    }
}
