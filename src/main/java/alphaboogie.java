/*
 * Turns letter key presses into a small musical sketch. Each press plays an mp3 snippet for that
 * letter in the current note of a repeating sequence, and puts the typed letter on screen as a
 * mun. Releasing the key lets every mun drift toward a magnet point, which a mouse click moves.
 * Each press also flags one aging pass, which the next draw frame applies to all muns to fade them
 * and then remove them.
 */
import ddf.minim.AudioSnippet;
import ddf.minim.Minim;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import processing.core.PApplet;

public class alphaboogie extends PApplet {
  float magnetx; // this point will move with the mouse
  float magnety; // and gravitate stuff toward it

  String[] notes = { 
    "c", "e", "g", "a", "bb" 
    };
  
  // indices into notes, stepped through one per key press
  int[] seq = {
    0, 1, 2, 3, 4, 3, 2, 1
  };
    
  HashSet<mun> muns = new HashSet<>();
  int boogienote = 0;
  HashMap<String, AudioSnippet> noteletters = new HashMap<>();
  /**
   * Set by a letter press and cleared after one frame, so each press ages every mun once.
   */
  boolean oldenize;
  
  /**
   * A mun's alpha is age*50, so it is 250 when new and 50 at age 1.
   */
  int MAXAGE = 5;
  /**
   * Ignores auto-repeat presses while a key is held; keyReleased clears it.
   */
  boolean skipkey = false;
  Minim minim;
  
  public void setup() {
    size(500, 500);
    
    // do the magnet thing.
    magnetx = width/2;
    magnety = height/2;

    textFont(loadFont("Arial-Black-100.vlw"));
    
    minim = new Minim(this);
    minim.debugOn();
    // Esc and closing the window both end in System.exit, which runs stop() here.
    Runtime.getRuntime().addShutdownHook(new Thread(this::stop));

    for (int i = 0 ; i < notes.length ; i++) {
      for (char c = 'a' ; c <= 'z' ; c ++) {
        // Keys take the form note_letter, such as "c_q" loaded from c/q.mp3, which matches the
        // lookup in keyPressed.
        String s = notes[i] + "_" + c;
        
        noteletters.put(s, 
          minim.loadSnippet(notes[i] + "/" + c + ".mp3"));
      }
    }
  }

  public void draw() {
    background(64); 
    Iterator<mun> it = muns.iterator();
    while (it.hasNext()) {
      mun m = it.next();
      m.move();
      m.draw();
      if (oldenize) {
        m.oldenize();
        // Muns are drawn before they are aged, so a mun at age 1 shows once more at alpha 50 and
        // is then removed.
        if (m.kill()) {
          it.remove();
        }
      }
    }
    if (oldenize)
      oldenize = false;
  }

  class mun {
    float origr, origg, origb;
    String s;
    int age;
    boolean moving;
    float xs, ys;
    float x, y;
    float tx, ty;
    
    public void move() {
      tx = magnetx;
      ty = magnety;
      
      // Speed changes by 0.1 per frame toward the magnet and is never damped, so letters overshoot
      // and swing around it.
      if (moving) {
        if (x < tx)
          xs += 0.1f;
        if (x > tx)
          xs -= 0.1f;
        if (y < ty)
          ys += 0.1f;
        if (y > ty)
          ys -= 0.1f;
        x += xs;
        y += ys;
      }
    }
    
    mun(String s_) {
      age = MAXAGE;
      origr = random(64, 255);
      origg = random(64, 255);
      origb = random(64, 255);
      s = s_;
      x = random(width/4, width*3/4);
      y = random(width/4, width*3/4);
      moving = false;
    }
    
    public void letgo() {
      moving = true;
    }
    
    public void draw() {
      if (age <= 0) {
        age = 0;
      }
        
      fill(origr, origg, origb, age * (250/MAXAGE));
      
      pushMatrix();
        translate(x, y);
        rotate(xs/2);
        text(s, -textWidth(s)/2, 30);
      popMatrix();
    }
    
    public void oldenize() {
      age--;  
    }
    
    public boolean kill() {
      if (age <= 0)
        return true;
      return false;        
    }
    
  }
  
  public void mousePressed() {
    magnetx = mouseX;
    magnety = mouseY;
  }
  
  public void keyReleased() {
    Iterator<mun> it = muns.iterator();
    while (it.hasNext()) {
      mun m = it.next();
      m.letgo();
    }
    skipkey = false;
  }
  
  public void keyPressed() {
    char c = Character.toLowerCase(key);
    if (c >= 'a' && c <= 'z') {
      if (skipkey)
        return;
      skipkey = true;
      
      // With boogienote 0 and key q this gives "c_q"; boogienote wraps back to 0 after the eight
      // seq steps.
      String s = notes[seq[boogienote]] + "_" + c;
      AudioSnippet snip = noteletters.get(s);
      snip.rewind();
      snip.play(); 
      boogienote ++;
      if (boogienote >= seq.length)
        boogienote = 0;
        
      // The new mun is added before the next frame, so it gets its first aging pass right away.
      muns.add(new mun(str(key)));
      oldenize = true;
    }
  }
  
  public void stop() {
    Iterator<String> it = noteletters.keySet().iterator();
    while (it.hasNext()) {
      noteletters.get(it.next()).close();
    }
    minim.stop();
    super.stop();
  }

  // Method required for Java application.
  static public void main(String args[])
  {
    PApplet.main(new String[] {
      "alphaboogie"
    }
    );
  }
}
