/*
 * MIDlet entry point that builds one GameCanvas, makes it current and starts its thread on start,
 * and stops its loop on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BalloonHeadedBoy extends MIDlet {
  private GameCanvas gameCanvas;
  private Display d;
  
  static {
    System.gc();
  }
  
  public BalloonHeadedBoy() {
    d = Display.getDisplay(this);
    gameCanvas = new GameCanvas(this);
  }

  public void startApp() {
    d.setCurrent(gameCanvas);
    gameCanvas.startThread();
  }

  public void pauseApp() {
  }

  public void destroyApp(boolean unconditional) {
    gameCanvas.stopLoop();
  }

}
