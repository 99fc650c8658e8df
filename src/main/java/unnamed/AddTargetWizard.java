/*
 * Two-step wizard screen that creates a new target, or edits a copy of an existing one, and then
 * stores it through the target engine. create starts from a blank target and createFromTarget from
 * a copy. Both reuse one static instance, point it at the new view, and set the stage, the step
 * number and a title ending in "n/2". rebuildView picks the field list from the target's type and
 * flag, wraps a localised info text into the content, and adds one footer row per field. onCommand
 * and onConfirmation change the working copy, command 11700 checks it, saves a further copy and
 * reopens the same instance at the commit stage, and onClose resets the fields for the next use.
 */
package unnamed;

public final class AddTargetWizard extends BaseScreen
    implements ActionHandler
{

    /**
     * Only create and createFromTarget build the screen. The soft keys set here last only until
     * rebuildView, which assigns both for each stage.
     */
    private AddTargetWizard(ViewBase parentView)
    {
        super(parentView, Resources.getLocalisedString("WIZARD_HEADER_ADD_TARGET"));

        rightSoftKey = -1;
        leftSoftKey = 11710;
    }

    /**
     * Opens the wizard at the items stage on a new target of targetType, generating a name for it
     * when it has none.
     */
    public static BaseScreen3 create(ViewBase parentView, int position, int targetType)
    {

        // The screen is a singleton. A later call reuses the same object and only points it at the
        // new parent view, so anything left from the last use must have been reset by onClose or
        // be overwritten below.
        if (instance == null)
        {
            instance = new AddTargetWizard(parentView);
        }
        else
        {
            instance.view = parentView;
        }
        // The stage is fixed to STAGE_ITEMS here, so the switch that follows yields step 1 and the
        // title ends in " 1/2".
        instance.stage = STAGE_ITEMS;
        instance.targetType = targetType;
        instance.totalSteps = 2;
        switch (instance.stage)
        {
        case STAGE_ITEMS:
            instance.stepNumber = 1;
            break;

        case STAGE_COMMIT:
            instance.stepNumber = 2;
            break;

        default:
            instance.stepNumber = 1;
        }


        String title = null;
        // Types 2 and 4 each have their own title text, and every other type shares a third. For
        // example, type 2 at step 1 gives the 11020 text followed by " 1/2".
        switch (instance.targetType)
        {
        case 2:
            title = Resources.getLocalisedText( 11020);
            break;
        case 4:
            title = Resources.getLocalisedText( 11040);
            break;
        default:
            title = Resources.getLocalisedText( 11050);
        }
        instance.setTitle(title + " " + instance.stepNumber + "/"
                + instance.totalSteps);

        //создаем пустую цель
        instance.editTarget = new Target(4);

        // The target is built with 4 and then retyped, so the caller's targetType decides which
        // footer fields rebuildView offers.
        instance.editTarget.setType(targetType);
        //попытаемся заполнить разумными значениями
        instance.editTarget.setTimestamp(0);

        // имя по умолчанию для данного типа цели
        if (instance.editTarget.getName() == null
                || instance.editTarget.getName().length() == 0)
        {
            // The engine is asked for a name suited to targetType only when the new target's name
            // is null or empty.
            instance.editTarget.setName(
                EngineManager.getTargetEngine().generateTargetName(
                    instance.targetType));
        }

        return instance;
    }

    /**
     * Opens the wizard on an existing target at the stage given by position: STAGE_ITEMS for
     * editing, or STAGE_COMMIT for the summary shown after saving. Any other value still counts as
     * step 1 in the title.
     */
    public static BaseScreen3 createFromTarget(ViewBase parentView,
            int position, Target target)
    {

        if (instance == null)
        {
            instance = new AddTargetWizard(parentView);
        }
        else
        {
            instance.view = parentView;
        }

        instance.stage = position;
        switch (instance.stage)
        {
        case STAGE_ITEMS:
            instance.stepNumber = 1;
            break;

        case STAGE_COMMIT:
            instance.stepNumber = 2;
            break;

        default:
            instance.stepNumber = 1;
        }

        instance.target = target;
        // Edits go to a copy, so the caller's target stays as it was until command 11700 saves.
        // The original is kept in target, so that saving can replace it and command 11720 can
        // reopen it.
        instance.editTarget = instance.target.copy();

        // The type is read from the target itself, so the title and the field list match what is
        // being edited.
        instance.targetType = target.getType();
        instance.totalSteps = 2;

        String title = null;
        switch (instance.targetType)
        {
        case 2:
            title = Resources.getLocalisedText( 11020);
            break;
        case 4:
            title = Resources.getLocalisedText( 11040);
            break;
        default:
            title = Resources.getLocalisedText( 11050);
        }
        instance.setTitle(title + " " + instance.stepNumber + "/"
                + instance.totalSteps);

        return instance;
    }

    public final void update()
    {
        super.update();
    }

    public final void onClose()
    {
        // Clears the widgets and puts every field back to its initial value, because the next
        // create or createFromTarget call reuses this static instance.
        super.onClose();
        footer.clearItems();
        content.clearLines();
        toolbar.clearItems();
        targetType = 4;
        stage = STAGE_ITEMS;
        stepNumber = 1;
        target = null;
        editTarget = new Target(4);
    }

    public final void onShow()
    {
        // Rebuilds before the base class shows the screen, so the first paint already lists the
        // current values of editTarget.
        rebuildView();
        super.onShow();
    }

    protected final void onCommand(int commandId)
    {
        // At the commit stage the footer only shows the saved values, so footer and toolbar
        // commands are ignored.
        if (stage == STAGE_COMMIT)
        {
            return;
        }

        if (current == footer)
        {
            // The footer's selected index is also an index into activeItems, because rebuildView
            // adds exactly one footer row per entry, in the same order.
            int itemSelected = footer.getValue();
            switch (activeItems[itemSelected])
            {
            case FIELD_ID_NAME:
                // editField records which field the text box edits, so onConfirmation knows where
                // to write the answer.
                editField = FIELD_ID_NAME;
                DisplayQueue.pushTextBox(this, Resources.getLocalisedText(2503), editTarget.getName(), 30, 0, true);
                break;

            case FIELD_ID_POSITION:
                // The item panel is given editTarget, the working copy that this screen saves
                // later.
                view.setActivePanel(ItemMenuScreen.getInstance(view, editTarget));
                break;

            case FIELD_ID_ROUTING:
                view.setActivePanel(NameScreen.create(view, editTarget));
                break;

            case FIELD_ID_DESCRIPTION:
                editField = FIELD_ID_DESCRIPTION;

                // The description box starts from the target's phone number field, which is also
                // where onConfirmation stores the text. A null or empty value opens an empty box.
                String description = "";
                if (editTarget.getPhoneNumber() != null && editTarget.getPhoneNumber().length() > 0)
                {
                    description = editTarget.getPhoneNumber();
                }

                DisplayQueue.pushTextBox(this, Resources.getLocalisedText(2507), description, 25, 3, true);
                break;

            case FIELD_ID_NAV:
                // Flips the location flag at once, with no dialog. The row's text follows it on
                // the rebuild below.
                editTarget.setLocationAuth( ! editTarget.getLocationAuth() );
                break;

                default:
            }
            // Rebuilding after each footer action shows the new value at once.
            rebuildView();
        }

        else if (current == toolbar)
        {
            // A toolbar with 3 items always selects the command. Otherwise isChecked decides
            // whether the command is selected or cleared.
            if( toolbar.positionItems() == 3)
            {
                toolbar.setSelected( commandId, true);
            }
            else if( toolbar.isChecked(commandId) == false)
            {
                toolbar.setSelected( commandId, true);
            }
            else
            {
                toolbar.setSelected( commandId, false);
            }
        }
    }

    public final boolean isCommandEnabled(int commandId)
    {

        switch (commandId)
        {
        // At the items stage, command 11700 checks the fields in activeItems order and stops at
        // the first failure, leaving that failure's message in warningText.
        case 11700:

            switch (stage)
            {
            case STAGE_ITEMS:

                boolean ok = true;

                for (int itemId = 0; itemId < activeItems.length; ++itemId)
                {

                    // A break inside this switch only leaves the switch. The ok check after it is
                    // what ends the loop.
                    switch (activeItems[itemId])
                    {

                    case FIELD_ID_POSITION:
                        // A missing position blocks saving only for type 4 targets. Other types
                        // pass this row unchecked.
                        if (editTarget.getType() == 4
                                && editTarget.hasPosition() == false)
                        {
                            warningText = Resources.getLocalisedString("WARNING_COORDINATES_NOT_SET");
                            ok = false;
                            break;
                        }
                        break;

                    case FIELD_ID_DESCRIPTION:

                        // The description row runs both the target's name check and its position
                        // check. A non-null result is the warning text to show.
                        warningText = editTarget.checkName();
                        if (warningText != null)
                        {
                            ok = false;
                            break;
                        }

                        warningText = editTarget.checkPosition();
                        if (warningText != null)
                        {
                            ok = false;
                            break;
                        }
                        break;
                    }

                    if (!ok)
                    {
                        break;
                    }
                }

                if (ok)
                {
                    // A copy is saved, so later edits in this screen do not change the stored
                    // target. An edited target replaces the one it was made from; that one's
                    // file is dropped only when the name changed.
                    Target saved = editTarget.copy();
                    if (target != null)
                    {
                        EngineManager.getTargetEngine().removeTarget(target,
                                target.getName() != null && !target.getName().equals(saved.getName()));
                    }
                    EngineManager.getTargetEngine().addTarget(saved, true);
                    // createFromTarget reuses this same instance, so the screen itself turns into
                    // the commit stage, with the saved copy as its new target.
                    view.setActivePanel(createFromTarget(view,
                            STAGE_COMMIT, saved));
                }
                else if (warningText != null)
                {
                    // The warning is shown once and then cleared, so a later attempt does not
                    // start with an old message.
                    DisplayQueue.showNotice(warningText);
                    warningText = null;
                }
            default:
            }

            // Command 11700 is reported as handled whatever the checks found.
            return true;

        case 11710:
            // Commands 11710 and 11730 both pass on command 10000, as 11720 does at the items
            // stage.
            dispatchCommand(10000);
            return true;

        case 11720:
            if (stage == STAGE_ITEMS)
            {
                dispatchCommand(10000);
            }
            else
            {
                // After saving, target is the saved copy, so 11720 reopens the wizard at
                // pendingStage (STAGE_ITEMS from its initializer) to edit that copy again.
                view.setActivePanel(createFromTarget(view,
                        pendingStage, target));
            }
            return true;

        case 11730:
            dispatchCommand(10000);
            return true;

        default:
        }
        return false;
    }

    public final void onConfirmation(int textId, boolean okPressed, String text)
    {
        if (okPressed == true)
        {
            // Only an accepted box changes anything. The text is trimmed, so "  Home " is stored
            // as "Home".
            String newValue = text.trim();
            // editField was set when the box opened, and it decides whether the text becomes the
            // name or goes into the phone number field.
            switch (editField)
            {
            case FIELD_ID_NAME:
                editTarget.setName( new String( newValue));
                break;

            case FIELD_ID_DESCRIPTION:
                editTarget.setPhoneNumber( new String( newValue));
                break;

                default:
            }
            rebuildView();
        }
    }

    public final void layout(int x, int y, int width, int height)
    {
        super.layout(x, y, width, height);
        // The info text wrap depends on the content width, so each new layout rebuilds the view.
        rebuildView();
    }

    /**
     * Returns the index of the first character at or after start that is neither a space nor a
     * newline, or buf.length if there is none. For "  ab" from 0 it returns 2.
     */
    private final static int skipBlanks(char buf[], int start)
    {

        int pos = start;

        while (pos < buf.length)
        {
            if (buf[pos] != ' ' && buf[pos] != '\n')
            {
                break;
            }

            ++pos;
        }

        return pos;
    }

    /**
     * Returns the index of the first space or newline at or after start, or buf.length if there is
     * none. For "ab cd" from 0 it returns 2. rebuildView calls skipBlanks and then this to find
     * where the next word ends.
     */
    private final static int skipToken(char buf[], int start)
    {

        int pos = start;

        while (pos < buf.length)
        {
            if (buf[pos] == ' ' || buf[pos] == '\n')
            {
                break;
            }

            ++pos;
        }

        return pos;
    }

    /**
     * Stage values. The current stage also forms the suffix of the info text key in rebuildView.
     */
    private final static int STAGE_ITEMS = 1;
    private final static int STAGE_COMMIT = 2;

    /**
     * Field ids are the values held in activeItems and editField. Each one maps to one footer row
     * in rebuildView and to one action in onCommand.
     */
    private final static int FIELD_ID_NAME = 1;

    private final static int FIELD_ID_POSITION = 2;

    private final static int FIELD_ID_ROUTING = 3;

    private final static int FIELD_ID_DESCRIPTION = 4;

    private final static int FIELD_ID_NAV = 5;

    /**
     * Field order in the footer for type 2 targets and other friends and devices (flags 1 and 2).
     * Type 4 and other targets use SHORT_ITEMS.
     */
    private final static int[] FULL_ITEMS =
                                           { FIELD_ID_NAME, FIELD_ID_ROUTING,
                                           FIELD_ID_DESCRIPTION, FIELD_ID_NAV };

    /**
     * SHORT_ITEMS has the position row but neither the description row nor the FIELD_ID_NAV row.
     */
    private final static int[] SHORT_ITEMS =
                                            { FIELD_ID_NAME, FIELD_ID_ROUTING, FIELD_ID_POSITION };

    /**
     * Field id of the text box that was opened last, read by onConfirmation.
     */
    private int editField;

    /**
     * Stage that command 11720 reopens after a save.
     */
    private int pendingStage = STAGE_ITEMS;

    /**
     * Field list chosen by rebuildView. onCommand and the 11700 checks read it, and onShow and
     * layout fill it through rebuildView.
     */
    private int[] activeItems;

    private int targetType = 4;

    /**
     * The single screen that create and createFromTarget share and return.
     */
    private static AddTargetWizard instance = null;

    private int stage = STAGE_ITEMS;

    private int stepNumber = 1;

    private int totalSteps = 2;

    /**
     * Holds the stored target being edited, or null for a new one. editTarget is the working copy
     * that the screen shows and changes.
     */
    private Target target = null;

    private Target editTarget = new Target(4);

    private String hintText = null;

    /**
     * Message from the last failed 11700 check, cleared once it has been shown.
     */
    private String warningText = null;

    /**
     * Clears and refills the content, toolbar and footer from stage and editTarget, then asks the
     * view to repaint. It runs on show, on layout and after each edit.
     */
    private void rebuildView()
    {
        content.clearLines();

        toolbar.clearItems();
        // The footer state is saved before its items are cleared and restored at the end, so the
        // rebuilt footer gets back its earlier state whenever isSaved reports one.
        footer.saveState();

        footer.clearItems();

        switch (stage)
        {
        case STAGE_ITEMS:
            // Any other type uses FULL_ITEMS for a friend or device (flags 1 and 2), else SHORT_ITEMS.
            switch (editTarget.getType())
            {
            case 2:
                activeItems = FULL_ITEMS;
                break;

            case 4:
                activeItems = SHORT_ITEMS;
                break;

                default:
                activeItems = editTarget.hasFlag(3) ? FULL_ITEMS : SHORT_ITEMS;
            }

            // At the items stage the right soft key carries the save command 11700.
            leftSoftKey = 11710;
            rightSoftKey = 11700;

            break;

        case STAGE_COMMIT:
            // The commit stage picks the same field list as the items stage, so the summary shows
            // the same rows as the form.
            switch (editTarget.getType())
            {
            case 2:
                activeItems = FULL_ITEMS;
                break;

            case 4:
                activeItems = SHORT_ITEMS;
                break;

                default:
                activeItems = editTarget.hasFlag(3) ? FULL_ITEMS : SHORT_ITEMS;
            }

            // After saving, only the right soft key is set, to 11730.
            leftSoftKey = -1;
            rightSoftKey = 11730;

            break;

            default:
        }

        String infoText = null;
        // The info text key ends in the stage number, for example WIZARD_INFO_ADD_TARGET_1 at the
        // items stage. A null or empty text adds no lines.
        if ((infoText = Resources.getLocalisedString("WIZARD_INFO_ADD_TARGET_"
                + stage)) != null
                && infoText.length() > 0)
        {
            char infoBuff[] = infoText.toCharArray();

            StringBuffer concatBuff = new StringBuffer(80);

            int start = 0;
            int end = 0;
            int posX = 0;
            int textWidth = 0;
            // Greedy word wrap. Each pass takes the blanks before a word plus the word itself as
            // one token and appends it, first starting a new line if the token would overrun the
            // width. For "ab cd" the tokens are "ab" and " cd". If " cd" does not fit, "ab"
            // becomes a line and " cd" starts the next one, losing its leading blank to trim.
            while (end < infoBuff.length)
            {
                end = skipBlanks(infoBuff, end);
                end = skipToken(infoBuff, end);

                if (end > start)
                {
                    String token = new String(infoBuff, start, end - start);

                    textWidth = UiResources.textFont.stringWidth(token);
                    // The usable width is the content width less one row height and two small
                    // paddings.
                    if (posX + textWidth > (content.getWidth3() - UiResources
                            .getRowHeight() - 2 * UiResources
                            .getPaddingSmall()))
                    {
                        content.appendLine(concatBuff.toString()
                                .trim());
                        concatBuff.setLength(0);
                        posX = 0;
                    }

                    concatBuff.append(token);
                    posX += textWidth;

                    // A newline directly after a word ends the line there, however much width is
                    // left.
                    if (end < infoBuff.length && infoBuff[end] == '\n')
                    {
                        content.appendLine(concatBuff.toString()
                                .trim());
                        concatBuff.setLength(0);
                        posX = 0;
                    }
                }

                start = end;
            }

            // The words gathered since the last break form the final line.
            content.appendLine(concatBuff.toString().trim());
        }

        // Adds one footer row per entry of activeItems, in order. Each row is a localised label, a
        // newline and the current value.
        for (int itemId = 0; itemId < activeItems.length; ++itemId)
        {

            switch (activeItems[itemId])
            {
            case FIELD_ID_NAME:

                footer.addItem(Resources.getLocalisedText( 11500)
                        + '\n'
                        + (editTarget.hasName() ? editTarget.getName() : ""),
                        true);
                footer.getItem(itemId).markInactive(true);

                break;

            case FIELD_ID_POSITION:

                // A target with no position takes the info view's current position as soon as this
                // row is built, so the form already shows it.
                if (!editTarget.hasPosition())
                {
                    editTarget.setPosition(ViewManager.getInfoView()
                            .currentPosition());
                }

                // If there is still no position, the row shows the 2510 text in place of
                // coordinates.
                footer.addItem(Resources.getLocalisedText( 2505)
                        + '\n'
                        + (editTarget.hasPosition() ? editTarget
                                .getPosition().toString()
                                : Resources.getLocalisedText( 2510)),
                        true);
                break;

            case FIELD_ID_ROUTING:

                footer.addItem(
                        Resources.getLocalisedText( 11590)
                                + '\n'
                                + Resources
                                        .getLocalisedText( 2180),
                        true);
                // This row shows two fixed texts plus the target's icon rather than an editable
                // value.
                footer.setItemIcon(itemId, editTarget.getIcon());

                break;

            case FIELD_ID_DESCRIPTION:

                footer.addItem(
                        Resources.getLocalisedText( 11510)
                                + '\n'
                                + (editTarget.getPhoneNumber() != null ? editTarget
                                        .getPhoneNumber()
                                        : ""), true);
                footer.getItem(itemId).markInactive(true);

                break;

            case FIELD_ID_NAV:

                // The value text switches between 2105 and 2106 with getLocationAuth, the flag
                // that onCommand toggles.
                footer.addItem(Resources.getLocalisedText( 2508)
                        + '\n'
                        + (editTarget.getLocationAuth() ? Resources.getLocalisedText( 2105)
                                : Resources.getLocalisedText( 2106)),
                        true);
                break;
            }
        }

        if (stage == STAGE_COMMIT)
        {
            footer.invalidateItems();
        }

        if (footer.isSaved())
        {
            // Restores what saveState captured, now that the new items exist.
            footer.restoreState();
        }

        view.requestRepaint();
    }

}
