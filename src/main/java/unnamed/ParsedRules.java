/*
 * Parses a rule set. A leading UNIVERSAL token sets universal and leaves names null; otherwise the
 * next field is split on commas into names. The remaining tokens are read as MenuEntry items until
 * the reader runs out.
 */
package unnamed;

import java.util.Vector;

public final class ParsedRules {

    public final String names[];
    public final boolean universal;
    public final MenuEntry entries[];

    public ParsedRules(ConfigReader mainReader) {
        String namesLine = mainReader.readToken();
        if("UNIVERSAL".equals(namesLine)){
            // The field after UNIVERSAL is read and its value discarded, so both branches consume
            // the same fields before the entries.
            namesLine = mainReader.readField();
            universal = true;
            names = null;
        }
        else {
            universal = false;
            namesLine = mainReader.readField();
            ConfigReader rulesReader = new ConfigReader(namesLine, ',');
            Vector nameList = new Vector();
            if(rulesReader.nextLine()) {
                while(rulesReader.hasToken())
                    nameList.addElement(rulesReader.readField());
            }
            names = new String[nameList.size()];
            nameList.copyInto(names);
        }

        // Entries are parsed the same way in both cases and keep their order in the input.
        Vector entryV = new Vector();
        while(mainReader.hasToken()) {
            MenuEntry gpsSample = new MenuEntry(mainReader);
            entryV.addElement(gpsSample);
        }

        entries = new MenuEntry[entryV.size()];
        entryV.copyInto(entries);
    }
}
