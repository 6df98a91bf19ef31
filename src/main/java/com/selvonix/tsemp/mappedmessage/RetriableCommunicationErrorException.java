/*
 * Carries a wrapped failure and passes on its EMS message when the cause is a
 * MappedMessageException, or null for any other cause. Package-private setters let code in the
 * same package attach the received responses and a message name after construction.
 * generateEmsErrorEntry turns the stored cause into an error entry.
 */
package com.selvonix.tsemp.mappedmessage;

import com.selvonix.element.communication.mappedmessage.EmsErrorEntry;
import com.selvonix.element.communication.mappedmessage.EmsResponses;

public class RetriableCommunicationErrorException extends MappedMessageException
{
   private static final long serialVersionUID = 3258434412884405378L;
   
   private EmsResponses receivedResponses = null; // by default there are no received responses
   private String messageName;

   /**
    * Reads the EMS message from the cause, so a null cause throws NullPointerException here.
    */
   public RetriableCommunicationErrorException(MappedMessageException cause)
   {
      super(cause, cause.getEmsMessage());
   }

   /**
    * A plain exception has no EMS message, so null is passed up instead.
    */
   public RetriableCommunicationErrorException(Exception cause)
   {
      super(cause, null);
   }

   public RetriableCommunicationErrorException(String description)
   {
      super(description, null);
   }

   public RetriableCommunicationErrorException(String description, MappedMessageException cause)
   {
      super(description, cause, cause.getEmsMessage());
   }

   public RetriableCommunicationErrorException(String description, Exception cause)
   {
      super(description, cause, null);
   }

   /**
    * Set received responses associated to this exception
    * 
    * @param receivedResponses
    */
   void setReceivedResponses(EmsResponses receivedResponses)
   {
      // Package-private, so only code in this package can attach responses; until then the getter
      // returns null.
      this.receivedResponses = receivedResponses;
   }

   void setMessageName(String messageName)
   {
      this.messageName = messageName;
   }

   /**
    * Get received responses for this exception
    * 
    * @return received responses or null
    */
   public EmsResponses getReceivedResponses()
   {
      return receivedResponses;
   }

   public String getMessageName()
   {
      return messageName;
   }

   public EmsErrorEntry generateEmsErrorEntry()
   {
      // The cast needs the cause to be an Exception; a cause that is an Error would throw
      // ClassCastException here.
      return new EmsErrorEntry((Exception)getCause());
   }
}
