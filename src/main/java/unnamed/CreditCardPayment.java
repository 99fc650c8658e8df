/*
 * Validates card details and sends them as a URL-encoded form POST to a payment server over HTTPS,
 * then shows the outcome in a Form. create checks the input and builds the object. launch picks
 * the price entry from the card's rules and calls processPayment. processPayment calls postPayment
 * to open the connection and write the body, then calls readResponse to read the reply. The open
 * connection is kept in the connection field between these steps and is closed and cleared on
 * every exit path. The user's OK on the result form is reported to the ResultListener as 1 for
 * success or -1 otherwise.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.HttpsConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * A credit card payment sent to a payment server over HTTPS
 */
public final class CreditCardPayment extends MenuScreenBase {
  private CardBrand card;
  private String cardNumber;
  private int verificationCode;
  private int expirationMonth;
  private int expirationYear;
  private String email;
  private HttpsConnection connection;

  /**
   * The two commands share a label but are distinct objects, so commandAction can tell success
   * from failure by identity.
   */
  private Command failureCommand = new Command(Resources.getLocalisedString("C_OK"), Command.OK, 0);
  private Command successCommand = new Command(Resources.getLocalisedString("C_OK"), Command.OK, 0);

  private CreditCardPayment(CardBrand card, String cardNumber, int verificationCode, int expirationMonth,
      int expirationYear, String email) {
    this.card = card;
    this.cardNumber = cardNumber;
    this.verificationCode = verificationCode;
    this.expirationMonth = expirationMonth;
    this.expirationYear = expirationYear;
    this.email = email;
  }

  /**
   * Creates an HTTPS credit card payment after validation
   */
  public static CreditCardPayment create(final CardBrand card, final String cardNumber, final String verificationCodeStr, final String expirationMonthStr, final String expirationYearStr, final String email) {
    // test card number with the Luhn algorithm
    try {
      String num = cardNumber;
      boolean isEven = false;
      int total = 0;
      // Luhn check: digits are walked from the right and every second one is doubled, subtracting
      // 9 above 9. For "18", 8 is added as is and 1 doubles to 2, giving a total of 10, which
      // passes.
      for (int i = num.length() - 1; i >= 0; i--) {
        // Any non-digit character makes parseInt throw, and the catch below turns that into an
        // illegal-number error.
        int d = Integer.parseInt("" + num.charAt(i));
        if (isEven) {
          d <<= 1;
          if (d > 9) {
            d -= 9;
          }
        }
        total += d;
        isEven = !isEven;
      }
      // if total is not dividable by 10, the card is not a valid card
      boolean valid = (total % 10 == 0);
      // An empty string totals 0 but fails Long.parseLong, and an all-zero number passes Luhn but
      // is rejected here.
      if (!valid || Long.parseLong(cardNumber) == 0) {
        throw new IllegalArgumentException("E_ILLEGAL_CREDIT_CARD_NUMBER");
      }
    } catch (NumberFormatException nfex) {
      // number format exception
      throw new IllegalArgumentException("E_ILLEGAL_CREDIT_CARD_NUMBER");
    }

    int verificationCode = 0;
    try {
      // The length test runs before parsing, so "12" and "12345" are both rejected even though
      // they are numeric.
      if (verificationCodeStr.length() < 3 || verificationCodeStr.length() > 4) {
        throw new IllegalArgumentException("E_ILLEGAL_VERIFICATION_CODE");
      }
      verificationCode = Integer.parseInt(verificationCodeStr);
    } catch (NumberFormatException nfex) {
      throw new IllegalArgumentException("E_ILLEGAL_VERIFICATION_CODE");
    }

    int expirationMonth = 0;
    try {
      expirationMonth = Integer.parseInt(expirationMonthStr);
      if (expirationMonth > 12 || expirationMonth < 1) {
        throw new IllegalArgumentException("E_ILLEGAL_EXPIRATION_MONTH");
      }
    } catch (NumberFormatException nfex) {
      throw new IllegalArgumentException("E_ILLEGAL_EXPIRATION_MONTH");
    }

    int expirationYear = 0;
    try {
      expirationYear = Integer.parseInt(expirationYearStr);
    } catch (NumberFormatException nfex) {
      throw new IllegalArgumentException("E_ILLEGAL_EXPIRATION_YEAR");
    }

    Calendar cal = Calendar.getInstance();
    cal.setTime(new Date(System.currentTimeMillis()));
    int m = cal.get(Calendar.MONTH) + 1;
    int y = cal.get(Calendar.YEAR);
    // check that the card has not expired yet
    if ((y < expirationYear)
        || (y == expirationYear && m <= expirationMonth)) {
    } else {
      throw new IllegalArgumentException("E_ILLEGAL_EXPIRATION_DATETIME");
    }

    if (email == null || !isValidEmail(email)) {
      throw new IllegalArgumentException("E_ILLEGAL_EMAIL");
    }

    return new CreditCardPayment(card, cardNumber, verificationCode, expirationMonth, expirationYear, email);
  }

  /**
   * Tests for valid email
   * @param email
   * @return isValidEmail
   */
  private static boolean isValidEmail(String email) {
    if (email == null || email.length() < 5) {
      return false;
    }

    // check for invalid chars
    boolean first = true;
    boolean sawDotAfterAt = false;
    boolean sawAt = false;
    char previous = ' ';
    for (int i = 0; i < email.length(); i++) {
      char c = email.charAt(i);
      if (first) {
        if (c == '@' || c == '.') {
          return false;
        }
      } else {
        if (c == '.') {
          if (previous == '.' || previous == '@') {
            return false;
          }
          if (sawAt) {
            sawDotAfterAt = true;
          }
        }
        if (c == '@') {
          if (previous == '.') {
            return false;
          }
          if (sawAt) {
            return false;
          } else {
            sawAt = true;
          }
        }
      }
      first = false;
      previous = c;
    }

    // mail cannot end in a dot
    if (previous == '.') {
      return false;
    }

    return sawAt && sawDotAfterAt;
  }

  /**
   * Builds a copy of cardNumber with every space removed, for the card_number field.
   */
  private String stripSpaces() {
    StringBuffer str = new StringBuffer();
    for (int i = 0; i < cardNumber.length(); i++) {
      if (cardNumber.charAt(i) != ' ') {
        str.append(cardNumber.charAt(i));
      }
    }
    return str.toString();
  }

  public final String getTitle() {
    return "A " + card.getName() + " Card";
  }

  public final String getLabel(final int index) {
    return card.getLabel(index);
  }

  public final Image getIcon() {
    return card.getIcon();
  }

  /**
   * Maps 0..15 to '0'..'9' and 'A'..'F', so 11 gives 'B'.
   */
  private static char toHexDigit(final int num) {
    char digit;
    if (num < 10) {
      digit = (char) ('0' + num);
    } else {
      digit = (char) ('A' + (num - 10));
    }
    return digit;
  }

  /**
   * ASCII letters, digits and the listed marks pass through. Every other character becomes '%'
   * plus two hex digits taken from its low byte, so a space gives "%20" and '@' gives "%40". The
   * output is therefore pure ASCII.
   */
  private static String urlEncode(final String s) {
    final String unreservedMark = "-_.!~*'()\"";

    StringBuffer result = new StringBuffer();
    int l = s.length();
    for (int i = 0; i < l; i++) {
      char c = s.charAt(i);
      if ((c >= '0' && c <= '9') ||
          (c >= 'a' && c <= 'z') ||
          (c >= 'A' && c <= 'Z')) {
        result.append(c);
      } else {
        if (unreservedMark.indexOf(c) >= 0) {
          result.append(c);
        } else {
          result.append('%');
          result.append(toHexDigit((c & 0xf0) >> 4));
          result.append(toHexDigit(c & 0xf));
        }
      }
    }
    return result.toString();
  }

  private static void writeField(PrintStream out, String key, String value) {
    // A null value is sent as an empty value, and every field ends with '&' so the next field can
    // follow.
    out.print(key + "=" + urlEncode((value == null)
        ? ""
        : value) + "&");
  }

  private HttpsConnection postPayment(final MenuEntry entry) throws IOException {
    // The connection is stored in the field before any I/O so the catch blocks below can close it.
    connection = (HttpsConnection) Connector.open("https://netshop.example/LMProMM/Msg");
    try {
      HttpConnection conn = (HttpConnection) connection;
      conn.setRequestMethod(HttpConnection.POST);

      // The body is built in memory first so that its length is known for the Content-Length
      // header before anything is written.
      ByteArrayOutputStream contentBytes = new ByteArrayOutputStream();
      PrintStream content = new PrintStream(contentBytes);
      writeField(content, "card_number", stripSpaces());
      writeField(content, "cvc", Integer.toString(verificationCode));
      writeField(content, "exp_month", Integer.toString(expirationMonth));
      writeField(content, "exp_year", Integer.toString(expirationYear));
      writeField(content, "email", email);
      writeField(content, "smsc", PaymentManager.getSmsc());
      String appName = PaymentManager.getAppName();
      // Drops the fourth character of the application name, so "ABC-DEF" becomes "ABCDEF". A name
      // shorter than four characters throws, and that exception is handled by the RuntimeException
      // branch below.
      writeField(content, "aid", appName.substring(0, 3) + appName.substring(4));
      writeField(content, "rid", PaymentManager.getBaseUrl());
      // The price is sent as a whole number of cents by truncation, so 2.5 becomes 250.
      writeField(content, "price", Integer.toString((int) (entry.value * 100)));
      writeField(content, "currency", entry.label);
      writeField(content, "language", System.getProperty("microedition.locale"));
      writeField(content, "license_type", "0");
      writeField(content, "license_length", "0");
      if (PaymentManager.getReference() != null) {
        writeField(content, "user_id", PaymentManager.getReference());
      }

      String mobilePlatform = "30";
      // the last field has no trailing separator
      content.print("platform" + "=" + urlEncode(mobilePlatform));

      content.flush();
      String contentString = new String(contentBytes.toByteArray());
      conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      // Because every field passed through urlEncode, the character count equals the byte count.
      conn.setRequestProperty("Content-Length", Integer.toString(contentString.length()));

      OutputStream out = ((OutputConnection) connection).openOutputStream();
      out.write(contentString.getBytes());
      out.close();
    } catch (IOException ex) {
      // On failure the connection is closed and cleared before rethrowing, so callers never
      // receive a half-written request.
      connection.close();
      connection = null;
      throw ex;
    } catch (RuntimeException ex) {
      connection.close();
      connection = null;
      throw ex;
    }

    return connection;
  }

  private static byte[] readResponse(final HttpsConnection connection) throws IOException {
    InputStream stream = ((InputConnection) connection).openInputStream();
    try {
      // read the response
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try {
        byte[] digest = new byte[256];
        int read;
        // Copies the reply in 256-byte chunks until end of stream. Both streams are closed by the
        // finally blocks even if reading fails.
        while ((read = stream.read(digest)) != -1) {
          out.write(digest, 0, read);
        }
        return out.toByteArray();
      } finally {
        out.close();
      }
    } finally {
      stream.close();
    }
  }

  private PaymentResult processPayment(final ParsedRules rules, final MenuEntry entry) throws IOException {
    connection = postPayment(entry);
    try {
      int responseCode = connection.getResponseCode();
      // Any HTTP status other than 200 becomes an IOException whose text carries the status code
      // and message.
      if (responseCode != 200) {
        throw new IOException(Resources.getLocalisedString("E_CREDIT_CARD_SERVER_SENT_FAILURE") + " " + responseCode + " " + connection.getResponseMessage());
      }

      byte[] response = readResponse(connection);
      ConfigReader p = new ConfigReader(new String(response));

      System.out.println(new String(response));
      try {
        // parse the response, fail on errors
        p.nextLine();
        int resultCode = Integer.parseInt(p.readField());
        int price = Integer.parseInt(p.readField());
        int rate = Integer.parseInt(p.readField());
        int taxelement = Integer.parseInt(p.readField());

        return new PaymentResult(responseCode, resultCode, price, rate, taxelement);
      } catch (ParseError err) {
        err.printStackTrace();
        throw new IOException(Resources.getLocalisedString("E_CREDIT_CARD_BAD_SERVER_RESPONSE"));
      }
    } finally {
      // Runs on success and on every exception, so the connection is always closed and the field
      // is left null.
      connection.close();
      connection = null;
    }
  }

  public final void launch(final MIDlet midlet, final String payer, final int index, final ResultListener context) {
    super.context = context;
    ParsedRules rules = card.getRules().findValidCard();
    // Missing rules or an out-of-range index shows the generic failure form without contacting the
    // server.
    if (rules == null || index < 0 || index >= rules.entries.length) {
      Form alert = new Form(Resources.getLocalisedString("T_CREDIT_CARD_PAYMENT_FAILED"));
      alert.append(Resources.getLocalisedString("S_CREDIT_CARD_PAYMENT_FAILED"));
      alert.addCommand(failureCommand);
      alert.setCommandListener(this);
      DisplayUtil.show(alert);
      return;
    }
    MenuEntry entry = rules.entries[index];
    Display display = Display.getDisplay(midlet);

    try {
      // The progress screen is shown first, and the payment then runs synchronously on this thread
      // until the reply or an error arrives.
      display.setCurrent(new ProgressScreen().activate());
      final PaymentResult result = processPayment(rules, entry);
      // A nonzero result code from the server means failure. Known codes map to specific messages,
      // and any other code falls to the unspecified message.
      if (result.resultCode != 0) {
        Form alert = new Form(Resources.getLocalisedString("T_CREDIT_CARD_PAYMENT_FAILED"));
        String msg;
        switch (result.resultCode) {
          case 8:
            msg = Resources.getLocalisedString("E_RESPONSE_CONNECT_FAIL");
            break;
          case 10:
            msg = Resources.getLocalisedString("E_RESPONSE_SYSTEM_FAIL");
            break;
          case 2:
            msg = Resources.getLocalisedString("E_RESPONSE_CC_INVALID");
            break;
          case 1:
            msg = Resources.getLocalisedString("E_RESPONSE_CC_EXPIRED");
            break;
          case 12:
            msg = Resources.getLocalisedString("E_RESPONSE_CC_TEMP_BANNED");
            break;
          case 4:
            msg = Resources.getLocalisedString("E_RESPONSE_VERI_INVALID");
            break;
          case 5:
            msg = Resources.getLocalisedString("E_RESPONSE_CC_BANNED");
            break;
          case 3:
            msg = Resources.getLocalisedString("E_RESPONSE_AUTH_FAILED");
            break;
          case 9:
            msg = Resources.getLocalisedString("E_RESPONSE_ALREADY_PAID");
            break;
          case 14:
            msg = Resources.getLocalisedString("E_RESPONSE_INVALID_PRICE");
            break;
          default:
            msg = Resources.getLocalisedString("E_RESPONSE_UNSPECIFIED");
            break;
        }

        alert.append(Resources.getLocalisedString("S_CREDIT_CARD_PAYMENT_ERRORCODE") + " " + msg);
        alert.addCommand(failureCommand);
        alert.setCommandListener(this);
        DisplayUtil.show(alert);
        return;
      }

      final String currency = entry.label;
      final float value1 = entry.value;
      final int value2 = result.price;
      final int rate = result.rate;
      final int taxelement = result.tax;


      StringBuffer output = new StringBuffer();
      output.append(Resources.getLocalisedString("S_CREDIT_CARD_PAYMENT_SUCCEEDED_1"));
      output.append("\n");
      output.append(Resources.getLocalisedString("S_CREDIT_CARD_PAYMENT_SUCCEEDED_2"));
      output.append(": \u20ac ");

      // Cents are split into units and a zero-padded remainder: 1205 gives "12.05" and 1200 gives
      // "12.00".
      int i = value2 / 100;
      int k = value2 % 100;
      String s = k < 10 ? "0" + k : k + "";

      output.append(i + "." + s);
      // For a currency other than EUR, the entry's own amount and label are appended after the
      // server's euro price.
      if (!currency.equals("EUR")) {
        output.append(" = " + currency + " " + value1);
      }

      output.append("\n");
      output.append(Resources.getLocalisedString("S_CREDIT_CARD_PAYMENT_SUCCEEDED_3"));
      // The rate is in thousandths of a percent, split at the decimal point, so 19000 prints as
      // "19.0%".
      output.append(" (").append(rate/1000).append('.').append(rate%1000).append("%): ");
      i = taxelement / 100;
      k = taxelement % 100;
      s = (k < 10) ? ("0" + k) : ("" + k);

      output.append(i).append(".").append(s);
      output.append(" \u20ac\n");
      output.append(Resources.getLocalisedString("S_CREDIT_CARD_PAYMENT_SUCCEEDED_4"));
      output.append("\n");

      String mymsg = output.toString();

      Form alert = new Form(Resources.getLocalisedString("T_CREDIT_CARD_PAYMENT_SUCCEEDED"));
      alert.append(mymsg.toString());
      alert.addCommand(successCommand);
      alert.setCommandListener(this);
      DisplayUtil.show(alert);
    } catch (Exception ex) {
      ex.printStackTrace();
      Form alert = new Form(Resources.getLocalisedString("T_CREDIT_CARD_PAYMENT_FAILED"));
      alert.append(Resources.getLocalisedString("S_CREDIT_CARD_PAYMENT_FAILED"));
      alert.addCommand(failureCommand);
      alert.setCommandListener(this);
      DisplayUtil.show(alert);
    }
  }

  public final void commandAction(Command c, Displayable d) {
    // Only the command attached to the success form reports 1. Both failure forms and anything
    // else report -1.
    if (c == successCommand) {
      super.context.onResult(1);
    } else {
      super.context.onResult(-1);
    }
  }

}
