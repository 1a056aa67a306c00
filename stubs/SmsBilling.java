/**
 * Stands in for the carrier's SMS billing, which cannot be had here. Every message sent
 * through it is answered unpaid, so the game always takes its not-paid path and grants
 * nothing. No key, setting or date changes that; only a test may set {@link #paid}.
 */
class SmsBilling {
    /** The answer given to every message. False (unpaid); only a test sets it to true. */
    static boolean paid = false;
    /** The last message handed over: number, text and price. */
    static String lastNumber = null;
    static String lastText = null;
    static int lastPrice = 0;
    static int sentCount = 0;

    /** Hands one SMS to the billing. Returns true only when it is paid. */
    static boolean send(String number, String text, int price) {
        lastNumber = number;
        lastText = text;
        lastPrice = price;
        sentCount++;
        return paid;
    }
}
