/*
 * Exposes counts of incoming, outgoing and applied edits, plus switches that hold back incoming or
 * outgoing edits.
 */
package xdocument;

public interface EditBuffering
{
   public int getIncomingEdits();
   public int getOutgoingEdits();
   public int getAppliedEdits();
   public void setApplyingIncoming(boolean on);
   public void setSendingOutgoing(boolean on);
   public boolean isApplyingIncoming();
   public boolean isSendingOutgoing();
}
