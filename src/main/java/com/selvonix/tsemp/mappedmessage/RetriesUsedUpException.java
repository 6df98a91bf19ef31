/*
 * Wraps a failure cause and passes on its EMS message when the cause is a MappedMessageException,
 * or null otherwise. Code in the same package can record the message name through the
 * package-private setter.
 */
package com.selvonix.tsemp.mappedmessage;

public class RetriesUsedUpException extends MappedMessageException
{
   private String messageName;

   public RetriesUsedUpException(Exception cause)
   {
      super(cause, null);
   }

   public RetriesUsedUpException(String message, Exception cause)
   {
      super(message, cause, null);
   }

   public RetriesUsedUpException(MappedMessageException cause)
   {
      super(cause, cause.getEmsMessage());
   }

   public RetriesUsedUpException(String message, MappedMessageException cause)
   {
      super(message, cause, cause.getEmsMessage());
   }

   void setMessageName(String messageName)
   {
      this.messageName = messageName;
   }

   public String getMessageName()
   {
      return messageName;
   }

}
