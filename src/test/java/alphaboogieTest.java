/*
 * Runs the alphaboogie sketch in this JVM and drives it by posting built key and mouse events,
 * then checks sketch fields and snippet positions. Tests run in name order and share one sketch,
 * so the sequence position, letters on screen and magnet carry from test to test. Each event goes
 * through send, which waits for frames so the sketch has handled it before asserts. The quit test
 * instead starts a separate JVM and reads its output.
 */
import ddf.minim.AudioSnippet;
import java.io.*;
import org.junit.*;
import org.junit.runners.MethodSorters;
import processing.core.PApplet;
import processing.event.*;
import static org.junit.Assert.*;

// Starts the sketch as main does and drives it with Processing's own events.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class alphaboogieTest {
  static alphaboogie s = new alphaboogie();

  @BeforeClass public static void start() throws Exception {
    // Blocks until two frames have run so setup has finished.
    PApplet.runSketch(new String[] { "alphaboogie" }, s);
    while (s.frameCount < 2) Thread.sleep(50);
  }

  static void send(Event e) throws Exception {
    int f = s.frameCount;
    s.postEvent(e);
    // Polls up to 400 times for three more frames past the posting frame.
    for (int i = 0; i < 400 && s.frameCount < f + 3; i++) Thread.sleep(5);
  }

  static void key(char k, int action) throws Exception {
    // The key code is the upper-case form of the typed character.
    send(new KeyEvent(null, 0, action, 0, k, Character.toUpperCase(k)));
  }

  static void tap(char k) throws Exception {
    key(k, KeyEvent.PRESS);
    key(k, KeyEvent.RELEASE);
  }

  // keys of the snippets played since the last call
  static String played() {
    String p = "";
    for (String k : s.noteletters.keySet()) {
      AudioSnippet a = s.noteletters.get(k);
      // A nonzero position means it played; rewinding makes the next call report only newer plays.
      if (a.position() > 0) {
        p += k;
        a.rewind();
      }
    }
    return p;
  }

  // the letter just added, aged once
  static alphaboogie.mun newest() {
    for (alphaboogie.mun m : s.muns)
      if (m.age == s.MAXAGE - 1) return m;
    return null;
  }

  @Test public void job1StartLoadsEverySnippet() {
    assertEquals(500, s.width);
    assertEquals(250, s.magnetx, 0);
    for (String n : s.notes)
      for (char c = 'a'; c <= 'z'; c++) assertNotNull(s.noteletters.get(n + "_" + c));
  }

  @Test public void job2LetterPlaysNextNoteAndShowsAsTyped() throws Exception {
    // Clears plays left by earlier tests.
    played();
    String note = s.notes[s.seq[s.boogienote]];
    key('Q', KeyEvent.PRESS);
    assertEquals(note + "_q", played());
    assertEquals("Q", newest().s);
    key('Q', KeyEvent.RELEASE);
  }

  @Test public void job3ReleaseLetsLettersSwing() throws Exception {
    key('r', KeyEvent.PRESS);
    alphaboogie.mun m = newest();
    float x = m.x, y = m.y;
    key('r', KeyEvent.RELEASE);
    assertTrue(m.x != x || m.y != y);
  }

  @Test public void job4ClickMovesMagnet() throws Exception {
    send(new MouseEvent(null, 0, MouseEvent.PRESS, 0, 0, 0, PApplet.LEFT, 1));
    // The magnet moves to the click at the corner.
    assertEquals(0, s.magnetx + s.magnety, 0);
    tap('m');
    alphaboogie.mun m = newest();
    // The new letter's speeds point up and left, toward the magnet.
    assertTrue(m.xs < 0 && m.ys < 0);
  }

  @Test public void job5LetterGoesAfterFivePresses() throws Exception {
    tap('f');
    alphaboogie.mun m = newest();
    for (char c : "ghi".toCharArray()) tap(c);
    // Three more taps have aged it to 1, so the next tap removes it.
    assertEquals(1, m.age);
    tap('j');
    assertFalse(s.muns.contains(m));
  }

  @Test(timeout = 60000) public void job6QuitStopsSnippetsAndMinim() throws Exception {
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
      System.getProperty("java.class.path"), "alphaboogie").redirectErrorStream(true).start();
    BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
    // Waits for 130 such lines before signalling.
    for (int n = 0; n < 130; ) if (r.readLine().contains("Format is")) n++;
    // SIGTERM ends in System.exit's hooks, as Esc and closing the window do
    new ProcessBuilder("kill", "" + p.pid()).start();
    String l, out = "";
    while ((l = r.readLine()) != null) out += l;
    assertTrue(out.contains("Stopping Minim"));
  }

  @Test public void mistakesPlayAndAddNothing() throws Exception {
    int n = s.muns.size(), b = s.boogienote;
    tap('1');
    assertEquals(n, s.muns.size());
    key('k', KeyEvent.PRESS);
    played();
    n = s.muns.size();
    // A repeated press while held plays and adds nothing.
    key('k', KeyEvent.PRESS);
    assertEquals("", played());
    assertEquals(n, s.muns.size());
    key('k', KeyEvent.RELEASE);
    tap('k');
    // Only the two accepted presses of k advance the eight-step sequence.
    assertEquals((b + 2) % 8, s.boogienote);
  }

  @Test public void sequenceWrapsAfterTheEighthNote() throws Exception {
    String p = played();
    // From boogienote 3 this taps 5 times to reach step 0, then 9 more to cover a full cycle and
    // its wrap.
    for (int i = 0, n = 9 + (8 - s.boogienote) % 8; i < n; i++) {
      tap('w');
      p += played() + " ";
    }
    assertTrue(p.endsWith(" c_w e_w g_w a_w bb_w a_w g_w e_w c_w "));
  }
}
