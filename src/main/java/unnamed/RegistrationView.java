/*
 * Runs a license registration screen where the user enters an activation code and an email, sends
 * them through the license service, and finishes activation from the service's replies. Replies
 * arrive as events in handle, which clears the pending-request id, dismisses the connecting alert
 * and either shows an error or verifies the returned data, saves the key and starts the engines.
 * The mode selects the title, the input rows and the soft keys, and refreshView rebuilds all three
 * from the mode and from whether a request is pending. Each dialog's id is kept so that
 * onConfirmation can route the user's answer back to the action that raised it.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import fi.jalravia.myway.EngineException;
import javax.microedition.lcdui.Graphics;

/**
 * One screen serving three modes: register an existing code, check a code against an activation
 * already received, or request a trial license with only an email.
 */
public final class RegistrationView extends ViewBase implements ActionHandler, MessageHandler {
    private static final short MODE_REGISTER_LICENSE = 1;
    private static final short MODE_CHECK_CODE = 2;
    private static final short MODE_TRY_AND_BUY = 3;
    /**
     * Current mode, one of the MODE_ constants; setMode is the only shown method that changes it.
     */
    private int mode = MODE_REGISTER_LICENSE;
    private LicenseHandler service = null;
    private String firstName = "";
    private String lastName = "";
    private String company = "";
    private String email = "";
    private String code = "";
    private static String appName = null;
    private EngineManager callback = null;
    /**
     * Id of the connecting alert, or -1 when no request is pending; while it is not -1 refreshView
     * shows no input rows.
     */
    private int connectRequestId = -1;
    /**
     * Ids of the not-registered alert, the error confirm and the text box; onConfirmation compares
     * an answer's id against each, and each is reset to -1 once handled.
     */
    private int notRegisteredId = -1;
    private int errorId = -1;
    private int inputId = -1;
    private ImageWidget titleBar;
    private TextLabel infoPanel;
    private SelectionList messageBox;
    /**
     * Maps list row index to input kind (TXT_EMAIL or TXT_CODE); onUpdate indexes it with the
     * selected row.
     */
    private int[] activeItems;
    private static final int TXT_EMAIL = 1;
    private static final int TXT_CODE = 2;
    private int inputType;
    /**
     * Last activation reply, set by events 915, 920 and 930; the check-code submit reads its time
     * and text.
     */
    private ActivationResponse activation = null;
    // Input rows shown in each mode
    private static final int[] registerItems = new int[]{TXT_CODE, TXT_EMAIL};
    private static final int[] tryAndBuyItems = new int[]{TXT_EMAIL};
    private static final int[] checkItems = new int[]{TXT_CODE};

    /**
     * Builds the info panel and the input list and reads the license engine, which may be null;
     * both submit paths check for null before using it.
     */
    public RegistrationView(EngineManager engineManager) {
        this.callback = engineManager;
        super.keyBindings = null;
        super.leftKeyId = 1060;
        super.fireKeyId = 1060;
        super.rightKeyId = 1010;
        this.infoPanel = new TextLabel(UiResources.titleFont, UiResources.getColor(204));
        this.infoPanel.setBackground(UiResources.getColor(203));
        this.infoPanel.setBorderSides(0);
        this.infoPanel.setPadding(2 * UiResources.getMarginLarge());
        this.infoPanel.setTextStyle(this.getScreenWidth() - 4 * UiResources.getMarginLarge());
        this.messageBox = new SelectionList(true);
        this.messageBox.setAutoWidth(false);
        this.titleBar = new ImageWidget(null, 3);
        this.titleBar.setBackground(UiResources.getColor(100));
        this.addItem(this.infoPanel);
        this.addItem(this.messageBox);
        this.service = EngineManager.getLicenseEngine();
    }

    /**
     * Pushes the connecting alert before asking the service to check the cached license, so
     * confirming that alert exits the application.
     */
    public final void onStart() {
        super.onStart();
        if(this.service != null) {
            this.connectRequestId = DisplayQueue.pushTypedAlert(this, Resources.getLocalisedString("REGISTRATIONVIEW_CONN"), 6);
            this.service.checkCachedLicense();
        }

    }

    public final void onStop() {
        super.onStop();
        this.messageBox.clearItems();
    }

    /**
     * Resets appName to empty before building the register-mode title from it.
     */
    public final void initBuffer() {
        super.initBuffer();
        appName = "";
        super.mapView.onEnter(4, appName + " - " + Resources.getLocalisedText(3100));
        this.refreshView();
    }

    /**
     * Sets the title for the new mode and rebuilds the rows; check-code mode also shows an info
     * message. Unknown values only store the mode.
     */
    private void setMode(int newMode) {
        this.mode = newMode;
        switch(this.mode) {
            case MODE_REGISTER_LICENSE:
                super.mapView.onEnter(4, appName + " - " + Resources.getLocalisedText(3100));
                this.refreshView();
                return;
            case MODE_CHECK_CODE:
                super.mapView.onEnter(4, Resources.getFormattedString("REGISTRATIONVIEW_CHECK_TITLE", appName));
                DisplayQueue.pushInfo(Resources.getLocalisedString("REGISTRATIONVIEW_CHECK_INFO"));
                this.refreshView();
                return;
            case MODE_TRY_AND_BUY:
                super.mapView.onEnter(4, appName + " - " + Resources.getLocalisedString("REGISTRATIONVIEW_TRYBUY_TITLE"));
                this.refreshView();
            default:
        }
    }

    private static boolean isValidEmail(String address) {
        if(address != null && address.length() > 4) {
            int atIndex = address.indexOf('@');
            int dotIndex = address.lastIndexOf('.');
            return atIndex > 0 && dotIndex > 0 && dotIndex > atIndex && dotIndex < address.length() - 1;
        } else {
            return false;
        }
    }

    /**
     * Accepts 6 to 8 ASCII letters or digits, using the code ranges 97-122, 65-90 and 48-57.
     * Example: "ab12CD" passes, "ab-12c" fails at '-', and "abc12" is too short.
     */
    private static boolean isValidCode(String text) {
        if(text != null && 6 <= text.length() && text.length() <= 8) {
            for(int index = 0; index < text.length(); ++index) {
                char ch;
                if((ch = text.charAt(index)) < 97 || ch > 122) {
                    if(ch < 65 || ch > 90) {
                        if(ch < 48 || ch > 57) {
                            return false;
                        }
                    }
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Empties only the chosen fields; a null field stays null.
     */
    private void clearFields(boolean clearCode, boolean clearEmail) {
        if(clearCode && this.code != null) {
            this.code = "";
        }

        if(clearEmail && this.email != null) {
            this.email = "";
        }

    }

    /**
     * Runs the command as well as answering: 1010 exits the application, and 1080 submits the form
     * for the current mode. Both return true, and any other command returns false.
     */
    public final boolean isCommandEnabled(int command) {
        switch(command) {
            case 1010:
                EngineManager.applicationExit2(1, "reg exited by user");
                return true;
            case 1080:
                // Register mode needs every field non-null; the values are trimmed before use.
                if(this.mode == MODE_REGISTER_LICENSE && this.email != null && this.code != null && this.firstName != null && this.lastName != null && this.company != null) {
                    String codeText = this.code.trim();
                    String first = this.firstName.trim();
                    String last = this.lastName.trim();
                    String companyName = this.company.trim();
                    String mail;
                    // An empty email is replaced with a built-in default address, so register mode
                    // treats the email as optional.
                    if((mail = this.email.trim()).length() == 0) {
                        mail = "no.email@mail.example";
                    }

                    // Checks run in order (service present, code, email) and only the first
                    // failure is shown.
                    if(this.service == null) {
                        this.showError(16384);
                    } else if(!isValidCode(codeText)) {
                        this.showError(64);
                    } else if(!isValidEmail(mail)) {
                        this.showError(4096);
                    } else {
                        // The hash combines the code with the device id. The connecting alert is
                        // pushed before refreshView, so the rows are hidden and only key 1010
                        // stays active until a reply arrives.
                        String encoded = ExpiryDate.buildHash(codeText, EngineManager.getDeviceAdapter().getDeviceId());
                        this.connectRequestId = DisplayQueue.pushTypedAlert(this, Resources.getLocalisedString("REGISTRATIONVIEW_CONN"), 6);
                        this.service.updateLicense(codeText, first, last, companyName, mail, encoded);
                        this.refreshView();
                    }
                } else if(this.mode == MODE_CHECK_CODE && this.code != null) {
                    String codeText;
                    if(!isValidCode(codeText = this.code.trim())) {
                        this.showError(64);
                    } else {
                        // A key derived with an empty argument is stored and saved first; if that
                        // fails, the method returns before the expiry is set.
                        ExpiryDate.setKey(codeText);

                        try {
                            LicenseStore.setKey(ExpiryDate.deriveKey("").getBytes());
                            EngineManager.getAppFolderEngine().saveRegistrationKey();
                        } catch (Exception e) {
                            this.showError(16384);
                            return true;
                        }

                        // Expiry is set before verify. A mismatch throws, so the catch below
                        // reports it as 512. Only after a match are the token and the second
                        // derived key stored and saved, and the engines started.
                        ExpiryDate.setExpiry(this.activation.time);

                        try {
                            if(!ExpiryDate.verify(codeText, this.activation.text)) {
                                throw new Exception("Code mismatch");
                            }

                            ExpiryDate.setToken(this.activation.text);
                            LicenseStore.setKey(ExpiryDate.deriveKey(ExpiryDate.getKey()).getBytes());
                            EngineManager.getAppFolderEngine().saveRegistrationData();
                            if(this.callback == null) {
                                throw new Exception("Engine manager not ready");
                            }

                            this.callback.startEngines();
                        } catch (EngineException e) {
                            this.showError(16384);
                        } catch (Exception e) {
                            this.showError(512);
                        }
                    }
                } else if(this.mode == MODE_TRY_AND_BUY && this.email != null && this.firstName != null && this.lastName != null && this.company != null) {
                    String first = this.firstName.trim();
                    String last = this.lastName.trim();
                    String companyName = this.company.trim();
                    String mail = this.email.trim();
                    mail.length();
                    if(this.service == null) {
                        this.showError(16384);
                    } else if(!isValidEmail(this.email)) {
                        this.showError(4096);
                    } else {
                        String encoded = ExpiryDate.buildHash("reserve", EngineManager.getDeviceAdapter().getDeviceId());
                        this.connectRequestId = DisplayQueue.pushTypedAlert(this, Resources.getLocalisedString("REGISTRATIONVIEW_CONN"), 6);
                        this.service.purchaseLicense(first, last, companyName, this.email, encoded);
                        this.refreshView();
                    }
                }

                return true;
            default:
                return false;
        }
    }

    /**
     * Dispatches service replies by event type. Every path returns true, including unknown types.
     */
    public final boolean handle(AppEvent event) {
        switch(event.getType()) {
            case 906: {
                this.connectRequestId = -1;
                DisplayQueue.dismissAlert();
                int replyCode = ((Integer)event.getPayload()).intValue();
                // A registration failure: the Integer payload is a reply code that is passed
                // straight to showError.
                Log2.log("Registration error: " + new Integer(event.getType()) + " replyCode:" + new Integer(replyCode));
                this.showError(replyCode);
                break;
            }
            case 910: {
                this.connectRequestId = -1;
                DisplayQueue.dismissAlert();
                int status = ((Integer)event.getPayload()).intValue();
                Log2.log("RegistrationView.engineEvent() Reg Status " + new Integer(status));
                // Status 0 raises the not-registered alert, whose answer picks try-and-buy or
                // register mode; 32 goes to register mode; any other status is shown as an error.
                if(status == 0) {
                    this.notRegisteredId = DisplayQueue.pushAlert(this, Resources.getLocalisedString("REGISTRATIONVIEW_NOT_REGISTERED"), null);
                } else if(status == 32) {
                    this.setMode(1);
                    this.requestRepaint();
                } else {
                    this.showError(status);
                }
                break;
            }
            case 915: {
                this.connectRequestId = -1;
                DisplayQueue.dismissAlert();
                // An activation arrived before a code was checked; check-code mode lets the user
                // type the code that the 1080 command verifies against it.
                ActivationResponse response = ((ActivationResponse)event.getPayload());
                this.activation = response;
                this.setMode(2);
                break;
            }
            case 930:
                // This reply also carries the code; the rest is handled as for 920
                this.code = ((ActivationResponse)event.getPayload()).code;
            case 920: {
                this.connectRequestId = -1;
                DisplayQueue.dismissAlert();
                this.activation = (ActivationResponse)event.getPayload();
                Calendar calendar;
                (calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"))).setTime(new Date(this.activation.time));
                int year = calendar.get(1);
                int month = calendar.get(2) + 1;
                int day = calendar.get(5);
                String expiryText = day + "." + month + "." + year;
                Log2.log("RegistrationView.engineEvent() event: " + new Integer(event.getType()) + " errcode:" + this.activation.errCode + " errcause:" + this.activation.errCause + " serverconfkey :" + this.activation.text + " expiredate :" + this.activation.time + " expiredate :" + expiryText);
                String codeText;
                // Same key, expiry, verify and save sequence as the check-code submit, except that
                // a failure saving the first key shows 16384 and still goes on to verification.
                ExpiryDate.setKey(codeText = this.code.trim());

                try {
                    LicenseStore.setKey(ExpiryDate.deriveKey("").getBytes());
                    EngineManager.getAppFolderEngine().saveRegistrationKey();
                } catch (Exception e) {
                    this.showError(16384);
                }

                ExpiryDate.setExpiry(this.activation.time);

                try {
                    if(!ExpiryDate.verify(codeText, this.activation.text)) {
                        throw new Exception();
                    }

                    ExpiryDate.setToken(this.activation.text);
                    LicenseStore.setKey(ExpiryDate.deriveKey(ExpiryDate.getKey()).getBytes());
                    EngineManager.getAppFolderEngine().saveRegistrationData();
                    if(this.callback == null) {
                        throw new Exception("Engine manager not ready");
                    }

                    this.callback.startEngines();
                } catch (EngineException e) {
                    this.showError(16384);
                } catch (Exception e) {
                    Log2.log("registration ex: " + e.toString());
                    this.showError(512);
                }
                break;
            }
            case 935: {
                this.connectRequestId = -1;
                DisplayQueue.dismissAlert();
                int replyCode = ((Integer)event.getPayload()).intValue();
                // Trial activation failed; the reply code in the payload goes to showError.
                Log2.log("Try&Buy activation failed: " + new Integer(event.getType()) + " replyCode:" + new Integer(replyCode));
                this.showError(replyCode);
                break;
            }
            case 957: {
                // The payload chooses the device id source: 1 uses the location string, 2 uses the
                // IMEI, and any other value leaves the id as it was. The status request is sent
                // only if the app directories check passes, and nothing happens when there is no
                // device adapter.
                LocationSource source;
                if((source = EngineManager.getDeviceAdapter()) != null) {
                    int idType;
                    switch(idType = ((Integer)event.getPayload()).intValue()) {
                        case 1:
                            source.setDeviceId(source.getLocationString(true), true);
                            break;
                        case 2:
                            source.setDeviceId(source.getImei(), false);
                    }

                    if(EngineManager.getAppFolderEngine().checkAppDirectories()) {
                        this.service.requestStatus();
                    } else {
                        Log2.log("Registration error:  DEV ID FOUND , EngineManager.getMemCardEngine().deviceIdSet() failed");
                        this.showError(16384);
                    }
                }
                break;
            }
            // Same as 957 but without setting a device id.
            case 959:
                if(EngineManager.getAppFolderEngine().checkAppDirectories()) {
                    this.service.requestStatus();
                } else {
                    Log2.log("Registration error:  DEV ID NOT FOUND , EngineManager.getMemCardEngine().deviceIdSet() failed");
                    this.showError(16384);
                }
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Known codes map to localised strings by appending the code to a fixed key, so 64 reads
     * REGISTRATIONVIEW_ERR_64. Unlisted codes give no message and are only logged. Dialog errors
     * raise a confirm whose confirmation exits the application; the others show an info message
     * and reapply the current mode to rebuild the rows and keys.
     */
    private void showError(int errorCode) {
        boolean showDialog = false;
        String message = null;
        switch(errorCode) {
            case 1:
                message = Resources.getLocalisedString("REGISTRATIONVIEW_ERR_" + errorCode);
                break;
            case 2:
                message = Resources.getLocalisedString("REGISTRATIONVIEW_ERR_" + errorCode);
                showDialog = true;
                break;
            case 4:
                message = Resources.getLocalisedString("REGISTRATIONVIEW_ERR_" + errorCode);
                showDialog = true;
                break;
            case 16:
                message = Resources.getLocalisedString("REGISTRATIONVIEW_ERR_" + errorCode);
                showDialog = true;
                break;
            case 32:
                message = Resources.getLocalisedString("REGISTRATIONVIEW_ERR_" + errorCode);
                break;
            case 64:
                message = Resources.getLocalisedString("REGISTRATIONVIEW_ERR_" + errorCode);
                // An invalid code clears both the code and the email; 4096 clears only the email,
                // and 2048 clears nothing.
                this.clearFields(true, true);
                break;
            case 128:
                message = Resources.getLocalisedString("REGISTRATIONVIEW_ERR_" + errorCode);
                showDialog = true;
                break;
            case 512:
                message = Resources.getLocalisedString("REGISTRATIONVIEW_ERR_" + errorCode);
                showDialog = true;
                break;
            case 1024:
                message = Resources.getLocalisedString("REGISTRATIONVIEW_ERR_" + errorCode);
                showDialog = true;
                break;
            case 2048:
                message = Resources.getLocalisedString("REGISTRATIONVIEW_ERR_" + errorCode);
                this.clearFields(false, false);
                break;
            case 4096:
                message = Resources.getLocalisedString("REGISTRATIONVIEW_ERR_" + errorCode);
                this.clearFields(false, true);
                break;
            case 8192:
                message = Resources.getLocalisedString("REGISTRATIONVIEW_ERR_" + errorCode);
                showDialog = true;
                break;
            case 16384:
                message = Resources.getLocalisedString("REGISTRATIONVIEW_ERR_" + errorCode);
                showDialog = true;
                break;
            default:
                break;
        }

        Log2.log("RegistrationView.handleError() code=" + new Integer(errorCode) + " msg=" + message);
        if(message != null) {
            if(showDialog) {
                this.errorId = DisplayQueue.pushConfirm(this, message);
            } else {
                super.mapView.onEnter(4, appName + " - " + Resources.getLocalisedString("REGISTRATIONVIEW_TITLE_FAIL"));
                this.setMode(this.mode);
                DisplayQueue.pushInfo(message);
            }
        }

    }

    /**
     * Routes an answer by the dialog id it belongs to. Confirming the connecting alert or an error
     * confirm exits the application. The not-registered alert picks mode 3 when confirmed and mode
     * 1 when declined.
     */
    public final void onConfirmation(int id, boolean confirmed, String text) {
        if(id == this.connectRequestId) {
            if(confirmed) {
                DisplayQueue.dismissAlert();
                EngineManager.applicationExit2(1, "reg exited by user");
            }

            this.connectRequestId = -1;
        } else if(id == this.errorId) {
            if(confirmed) {
                EngineManager.applicationExit2(1, "reg exited because of an error");
            }

            this.errorId = -1;
        } else if(id == this.notRegisteredId) {
            if(confirmed) {
                this.setMode(3);
            } else {
                this.setMode(1);
            }

            this.notRegisteredId = -1;
            this.requestRepaint();
        } else if(id == this.inputId) {
            // Text box input is trimmed and stored in the field named by inputType; a cancelled
            // box leaves the fields unchanged.
            if(confirmed) {
                String value = text.trim();
                switch(this.inputType) {
                    case TXT_EMAIL:
                        this.email = new String(value);
                        break;
                    case TXT_CODE:
                        this.code = new String(value);
                }

                this.refreshView();
                this.requestRepaint();
            }

            this.inputId = -1;
        }

    }

    /**
     * The info panel is measured in the space between contentOffset and viewBottom, and the list
     * takes the rest down to the pager bar. Example: offset 20 and panel height 40 put the list at
     * 60, so a 320 screen with a 30 bar gives a list height of 230.
     */
    public final void onLayout() {
        this.titleBar.setBounds(0, 0, this.getScreenWidth(), this.getScreenHeight());
        int availableHeight = super.viewBottom - super.contentOffset;
        int top = super.contentOffset;
        this.infoPanel.setBounds(0, top, this.getScreenWidth(), this.infoPanel.measure(availableHeight, this.getScreenWidth()));
        int listTop = top + this.infoPanel.getHeight3();
        this.infoPanel.setTextStyle(this.getScreenWidth() - 4 * UiResources.getMarginLarge());
        this.infoPanel.setBackground(UiResources.getColor(303));
        this.infoPanel.setAnchor(UiResources.getColor(305));
        this.infoPanel.setBorderColor(UiResources.getColor(304));
        this.messageBox.setBounds(0, listTop, this.getScreenWidth(), this.getScreenHeight() - listTop - pagerBar.getFullHeight());
    }

    /**
     * The info panel shows the text of the current item, and the pager bar draws the soft keys
     * that refreshView chose.
     */
    public final void drawContent(Graphics graphics) {
        if(this.titleBar != null) {
            this.titleBar.paint(graphics);
        }

        RegistrationView view = this;
        if(this.hasCurrent()) {
            view.infoPanel.setText(view.current.getText());
        }

        pagerBar.setValues(this.leftKeyId, this.rightKeyId, this.fireKeyId, false);
        pagerBar.paint(graphics);
    }

    /**
     * Clears and refills the rows for the current mode. While a request is pending, no rows are
     * shown and only key 1010 remains. In register and check-code modes the left key becomes 1080
     * only once a code has been entered; try-and-buy always offers it.
     */
    private void refreshView() {
        this.messageBox.clearItems();
        if(this.connectRequestId == -1 && this.mode == MODE_REGISTER_LICENSE) {
            this.activeItems = registerItems;
            super.fireKeyId = 1060;
            super.rightKeyId = 1010;
            if(this.code != null) {
                if(this.code.length() < 1) {
                    super.leftKeyId = 1060;
                } else {
                    super.leftKeyId = 1080;
                }
            }
        } else if(this.connectRequestId == -1 && this.mode == MODE_CHECK_CODE) {
            this.activeItems = checkItems;
            super.fireKeyId = 1060;
            super.rightKeyId = 1010;
            if(this.code != null) {
                if(this.code.length() < 1) {
                    super.leftKeyId = 1060;
                } else {
                    super.leftKeyId = 1080;
                }
            }
        } else if(this.connectRequestId == -1 && this.mode == MODE_TRY_AND_BUY) {
            this.activeItems = tryAndBuyItems;
            super.fireKeyId = 1060;
            super.rightKeyId = 1010;
            super.leftKeyId = 1080;
        } else {
            this.activeItems = null;
            super.leftKeyId = -1;
            super.fireKeyId = -1;
            super.rightKeyId = 1010;
        }

        if(this.activeItems != null) {
            for(int index = 0; index < this.activeItems.length; ++index) {
                switch(this.activeItems[index]) {
                    case TXT_EMAIL:
                        this.messageBox.addItem(Resources.getLocalisedText(3101) + '\n' + (this.email != null?this.email:""), true);
                        break;
                    case TXT_CODE:
                        this.messageBox.addItem(Resources.getLocalisedText(3102) + '\n' + (this.code != null?this.code:""), true);
                }
            }
        } else {
            this.messageBox.clearItems();
        }

        this.requestRepaint();
    }

    /**
     * Opens a text box for the selected row, limited to 100 characters for the email and 8 for the
     * code, which is the longest code isValidCode accepts. Because refreshView clears the list,
     * the selection is saved before it and restored after it.
     */
    public final void onUpdate() {
        this.messageBox.saveState();
        int selected = this.messageBox.getValue();
        RegistrationView view = this;
        switch(this.activeItems[selected]) {
            case TXT_EMAIL:
                view.inputType = TXT_EMAIL;
                view.inputId = DisplayQueue.pushTextBox(view, Resources.getLocalisedText(3101), view.email != null?view.email:"", 100, 0, true);
                break;
            case TXT_CODE:
                view.inputType = TXT_CODE;
                view.inputId = DisplayQueue.pushTextBox(view, Resources.getLocalisedText(3102), view.code != null?view.code:"", 8, 0, true);
        }

        this.refreshView();
        this.messageBox.restoreState();
    }
}
