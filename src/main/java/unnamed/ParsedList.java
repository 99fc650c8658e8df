/*
 * Parses a list from a ConfigReader. The first field is split on commas into names. Each remaining
 * token then starts a TrackRecord, which is read from the same reader until no tokens remain.
 */
package unnamed;

import java.util.Vector;

public final class ParsedList {

    public final String names[];
    public final TrackRecord entries[];

    public ParsedList(ConfigReader mainReader) {
        String namesLine = mainReader.readField();
        ConfigReader rulesReader = new ConfigReader(namesLine, ',');
        Vector nameList = new Vector();
        // If the names field yields no line, names becomes an empty array.
        if(rulesReader.nextLine()) {
            while(rulesReader.hasToken())
                nameList.addElement(rulesReader.readField());
        }
        names = new String[nameList.size()];
        nameList.copyInto(names);

        Vector entryV = new Vector();
        while(mainReader.hasToken()) {
            TrackRecord gpsSample = new TrackRecord(mainReader);
            entryV.addElement(gpsSample);
        }

        entries = new TrackRecord [entryV.size()];
        entryV.copyInto(entries);
    }
}
