package IxreRen;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.ScoreStore;
import unnamed.TimesStore;

/** 
 * Game MIDlet: shows the flash screen, the high score name form and the help form
   */
public class SunnetMIDlet extends MIDlet implements CommandListener {

    

    public static SunnetFlash sunnetFlash; // Flash Canvas
    public Display display; // display device
    private Command confirmCommand; // confirm command
    private Command backCommand; // back command of the help form
    private Form nameForm; // name form
    private Form helpForm; // help form
    private TextField nameField; // name input field
    private ButtonItem continueButton;
    private static StringItem hintItem;
    /**
     * Static because the static nextText reads and advances it.
     */
    private static byte hintIndex;
    
    private ScoreStore scoreStore;
     
    private TimesStore timesStore;
    private int times = 1;
  
    private int score; // high score
    MenuCanvas gameScreen=null;// menu to navigate in game
    
    

    /**
     * @see javax.microedition.midlet.MIDlet#startApp()
     */
    
    
    public void startApp() {
        display = Display.getDisplay(this);
            sunnetFlash = new SunnetFlash(this);
        display.setCurrent(sunnetFlash);
        
        //doc du lieu
        timesStore = new TimesStore("IxreRenTimes");

        // access game data store  
        try {
            // An open failure is swallowed here so that readTimes is still attempted.
            try {
                timesStore.open();            // open game data store
            } catch (Exception e) {
            }

            // If reading fails, times keeps its initial value of 1.
            this.times=timesStore.readTimes();
        } catch (Exception e) {
           
        }
    }
    
    /**
     * @see javax.microedition.midlet.MIDlet#pauseApp()
     */
    public void pauseApp() {

        Runtime.getRuntime().gc();
    }

    /**
     * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
     */
    public void destroyApp(boolean unconditional) {
    
        // All three calls share one try, so a failing writeTimes also skips flush and close. If
        // startApp never ran, timesStore is null and the exception is swallowed.
        try {
            timesStore.writeTimes(this.times);
            timesStore.flush();
        timesStore.close();       

        } catch (Exception e) {
        }

        // release resources  
        display = null;
        if (sunnetFlash != null) {
            // Clearing the flag is what stops the flash screen's own loop. Nulling the reference
            // alone would not.
            sunnetFlash.running = false;
            sunnetFlash = null;
        }
        Runtime.getRuntime().gc();

        // Called last, after times has been persisted and resources released.
        notifyDestroyed();
    }

  
    /**
     * Get high score name form
     * @param userscore user's score
     * @return Form high score form
     */
    public Form getNameForm(int userscore) {
        // The form is built only once. Later calls just replace score, and nameField keeps
        // whatever text was last entered.
        if (nameForm == null) {
            Item[] items;

            items = new Item[1];

            if (nameField == null) {
                // Names are capped at 32 characters.
                nameField = new TextField("Nhập tên của bạn", "", 32, TextField.ANY);
                nameField.setLayout(Item.LAYOUT_DEFAULT);
                nameField.setPreferredSize(-1, -1);

            }
            items[0] = nameField;
            nameForm = new Form("New High Score", items);

            if (confirmCommand == null) {
                confirmCommand = new Command("OK", Command.OK, 0);
            }
            nameForm.addCommand(confirmCommand);
            nameForm.setCommandListener(this);
        }

        score = userscore;

        return nameForm;
    }



   /**
    * Help form shown in game
    * @param canvasscreen screen to return to when leaving the help form
    * @return Form help form
    */
    public Form getHelpForm(MenuCanvas canvasscreen) {
       
        gameScreen=canvasscreen;
        // The existing wrap note depends on nextText: the increment takes 6 to 7, which is above
        // 6, so index 0 (the first hint) is shown.
        hintIndex=6; // reset lai trong so: the next step wraps round to the first hint
        // Guarded because nextText dereferences hintItem. On the first call there is no item yet,
        // and the first hint comes from its constructor text instead.
        if (hintItem != null) nextText();

        if (helpForm == null) {            
            Item[] items = new Item[2];

            if (hintItem == null) {
                hintItem = new StringItem("Vật phẩm trong game", "\n"
                                     + "Bánh kem là vật phẩm giúp quân cờ của bạn được bước thêm 2 bước");
                        
                hintItem.setLayout(Item.LAYOUT_DEFAULT);               
            }
          
            // Keeps hintIndex in step with the text hintItem currently holds, so the next nextText
            // call shows hint 1.
            hintIndex=0;
            items[0] = hintItem;
            
            if (continueButton == null) {
                continueButton = new ButtonItem("Tiếp tục"); // "Continue" button
            }
            items[1] = continueButton;

            helpForm = new Form("Hướng dẫn", items);

            if (backCommand == null) {
                backCommand = new Command("Trở về", Command.OK, 0); // "Back" command
            }
            helpForm.addCommand(backCommand);
            helpForm.setCommandListener(this);
        }
       
        return helpForm;
    }
    
    public int getTimes()
    {
        return times;
    }
    public void setTimes(int times)
    {
        this.times=times;
    }
    
    /**
     * Cycles hintIndex through 0..6 and wraps from 6 back to 0. hintItem must already exist, or
     * this throws.
     */
    public static void nextText()
    {
        hintIndex++;
        if(hintIndex>6)
            hintIndex=0;
        switch (hintIndex)
        {
            case 0: hintItem.setText("\nBánh kem là vật phẩm giúp quân cờ của bạn được bước thêm 2 bước");
                    break;
            case 1: hintItem.setText("\nViên thuốc là vật phẩm giúp quân cờ của bạn được bước thêm 1 bước");
                    break;
            case 2: hintItem.setText("\nChông là vật phẩm làm quân cờ của bạn phải 1 bước");
                        break;
            case 3: hintItem.setText("\nPháo là vật phẩm làm quân cờ của bạn phải dừng lượt đi ngay lập tức");
                        break;
            case 4: hintItem.setText("\nĐầu lâu là vật phẩm có thể khiến quân cờ của bạn phải trở về vị trí xuất phát\n"
                    +"- Khi dẫm phải đầu lâu thì xúc xắc sẽ được tung lên\n"
                    +"-   Nếu số nút chẵn thì quân cờ của bạn được đi tiếp\n"
                    +"-   Nếu số nút lẻ thì quân cờ của bạn phải trở về vị trí xuất phát");
                    break;
            case 5: hintItem.setText("\nKhiên là vật phẩm giúp bạn bảo vệ quân cờ trong 1 lượt chơi");
                    break;
            case 6: hintItem.setText("\nCỏ 4 là mang lại may mắn cho bạn, bạn được tung xúc xắc thêm 1 lần nữa");
                        break;
        }
    }

   /**
    * Perform any action associated with cmd on disp
    * @param cmd command invoked
    * @param disp displayable on which the command was invoked
    */
    public void commandAction(Command cmd, Displayable disp) {
        
        if (disp == nameForm) {
            // An empty name does nothing and the form stays shown. Names made only of spaces pass
            // this check.
            if ((cmd == confirmCommand) && (!nameField.getString().equals(""))) {
                scoreStore = new ScoreStore("IxreRenScore"); // initialize "IxreRenScore" score store

                // A failed save is swallowed, and the player still goes on to the menu.
                try {
                    scoreStore.save(score, nameField.getString());
                } catch (Exception e) {
                }
                gameScreen = new MenuCanvas(this, null);
                display.setCurrent(gameScreen);
            }
        } else if(disp==helpForm)
        {
              if (cmd == backCommand) {
                 // gameScreen is null when getHelpForm was given null, so a fresh menu is created
                 // instead.
                 if(gameScreen==null)
                 {
                      gameScreen = new MenuCanvas(this, null); // create a menu to navigate in the application
                        display.setCurrent(gameScreen);
                 }
                  else
                  
                  display.setCurrent(gameScreen);
                  
                
              }
        }
    }
}
