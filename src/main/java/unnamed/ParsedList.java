package unnamed;

import java.util.Vector;

public final class ParsedList {

    public final String names[];
    public final TrackRecord entries[];

    public ParsedList(ConfigReader mainReader) {
        // The first line lists comma-separated names; an empty line yields an empty array.
        String namesLine = mainReader.next();
        ConfigReader rulesReader = new ConfigReader(namesLine, ',');
        Vector nameList = new Vector();
        if(rulesReader.hasContent()) {
            while(rulesReader.hasNext())
                nameList.addElement(rulesReader.next());
        }
        names = new String[nameList.size()];
        nameList.copyInto(names);

        Vector entryV = new Vector();
        // Every remaining line is read as one TrackRecord, in order.
        while(mainReader.hasNext()) {
            TrackRecord gpsSample = new TrackRecord(mainReader);
            entryV.addElement(gpsSample);
        }

        entries = new TrackRecord [entryV.size()];
        entryV.copyInto(entries);
    }
}
