/*
 * Stand-in for the carrier's SMS billing (Wireless Messaging API, JSR-120): no package serves it here.
 * It never sends or charges anything and answers unpaid (see org.microemu.cldc.sms.Connection).
 */
package javax.wireless.messaging;

/** A message: only what the game uses. */
public interface Message {
}
