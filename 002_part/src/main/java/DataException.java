/*****************************************************************************************************************************
 * Defines an exception for use in reporting problems with the database or in creating or saving it.
 *****************************************************************************************************************************/

class DataException extends Exception
 {public DataException(String message)
   {super("Data exception: "+message);
    System.out.println("DataException = "+message);
   }
 }
