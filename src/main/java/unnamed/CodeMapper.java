/*
 * Maps small integer codes to one-character strings: codes 1 to 4 give letters A to D and digits
 * 1, 1, 2, 3. Code 5 gives Z and 0, and any other code gives 0 from both methods.
 */
package unnamed;

public final class CodeMapper {

    public static final String letterForCode(int i) {
        if(i == 1) {
            return "A";
        }
        if(i == 2) {
            return "B";
        }
        if(i == 3) {
            return "C";
        }
        if(i == 4) {
            return "D";
        }
        if(i == 5) {
            return "Z";
        }
        return "0";
    }

    public static final String digitForCode(int i) {
        if(i == 1 || i == 2) {
            return "1";
        }
        if(i == 3) {
            return "2";
        }
        if(i == 4) {
            return "3";
        }
        if(i == 5) {
            return "0";
        }
        return "0";
    }

    private CodeMapper() { }
}
