/*
 * Holds the fields of one reply, copies them between instances, and turns an error code and cause
 * into one localised message by offsetting each into its own range of text ids.
 */
package unnamed;

public final class ActivationResponse
{
    public String text = null;
    public String code = null;
    public long time = -1;
    public int errCode = -1;
    public int errCause = -2;
    public int replyField = -1;
    public int tiles = -1;


    public ActivationResponse()
    {
        text = new String();
        time = -1;
        errCode = -1;
        errCause = -2;
        replyField = -1;
        tiles = -1;
    }


    /**
     * Copies every field except code, which keeps its own value.
     */
    public final void copyFrom(ActivationResponse r)
    {
        text = r.text;
        time = r.time;
        errCode = r.errCode;
        errCause = r.errCause;
        replyField = r.replyField;
        tiles = r.tiles;
    }


    public final String toString()
    {
        return "ReplyInfo: replyField: " + replyField + " errcode: " + errCode + " errcause:" + errCause + " tiles: " + tiles;
    }


    public final String describeError()
    {
        String err = "";
        String cause = "";

        // Both values must be positive. With errCode 2 and errCause 5, texts 3402 and 4405 are
        // joined as "err | cause"; any other case returns the empty string.
        if((errCode > 0) && (errCause > 0))
        {
            err = Resources.getLocalisedText(3400 + errCode);
            cause = Resources.getLocalisedText(4400 + errCause);

            err += " | " + cause;
        }

        return err;
    }
}
