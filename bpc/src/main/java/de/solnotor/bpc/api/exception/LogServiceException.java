package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;

/**
 * Data to be logged cannot be taken or written.
 */
public class LogServiceException extends SystemException {

   public LogServiceException(ErrorCode errorCode, String message) {
      super(errorCode, message);
   }

   public LogServiceException(ErrorCode errorCode, String message, Throwable cause) {
      super(errorCode, message, null, cause);
   }
}
