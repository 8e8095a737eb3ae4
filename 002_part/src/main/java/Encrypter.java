import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/*******************************************************************************************************************************************
 * This encrypts or decrypts a block of data on behalf of a database (a Data).
 * The data in each block is encrypted using the pass phrase that the user provided.
 * The PasswordDialogue class queries the user for a pass phrase; the password, salt and iteration count obtained from the dialogue are
 * used by this class to generate a key, which is then stored and used to encrypt and decrypt the data.
 *******************************************************************************************************************************************/

class Encrypter
 {private static String NO_PASS_PHRASE = "Pass phrase has not been set";
  private static final String ALGORITHM = "PBEWithMD5AndDES";
  
  private static final String CHAR_SET = "abcdefghijklmnopqrstuvwxyz1234567890"; //characters for random prefix
  static final int RANDOM_PREFIX_LENGTH = 3;                  //length of the random prefix to be coded before encryption
  private int randomPrefixLength = -1;                        //length of prefix to strip after decryption, negative if not configured
  private static Random random = new Random();
  
  private PBEParameterSpec pbeParamSpec;
  private PBEKeySpec pbeKeySpec;
  private SecretKeyFactory keyFac;
  private SecretKey pbeKey;
  private Cipher cipher = null;

  void initialize(PasswordDialogue dialogue) throws DataException
   {SecureData.recordTime();
    try
     {pbeParamSpec = new PBEParameterSpec(dialogue.getSalt(), dialogue.getIterations());
      pbeKeySpec = new PBEKeySpec(dialogue.getPassword());
      keyFac = SecretKeyFactory.getInstance(ALGORITHM);
      pbeKey = keyFac.generateSecret(pbeKeySpec);
      cipher = Cipher.getInstance(ALGORITHM);
      SecureData.success("encryption initialized with pass phrase");
     }
    catch (NoSuchAlgorithmException e) {throw new DataException("encryption error: no such algorithm: "+ALGORITHM);}
    catch (NoSuchPaddingException e) {throw new DataException("encryption error: no such padding");}
    catch (InvalidKeySpecException e) {throw new DataException("encryption error: invalid key specification");}
   }
  
  void clear()
   {pbeParamSpec = null;
    pbeKeySpec = null;
    keyFac = null;
    pbeKey = null;
    cipher = null;
   }
  
  boolean initialized() {return cipher!=null;}
  
  byte[] encrypt(String raw) throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException, 
    InvalidAlgorithmParameterException, IOException                   //binary encryption
   {SecureData.recordTime();
    //add a random prefix to the data so that equal values do not give equal encrypted data
    raw = getRandomChars(RANDOM_PREFIX_LENGTH)+raw;

    if (!initialized()) throw new InvalidKeyException(NO_PASS_PHRASE);
    cipher.init(Cipher.ENCRYPT_MODE, pbeKey, pbeParamSpec);
    byte[] utf8 = raw.getBytes();                  //convert to bytes in the default charset
    byte[] ciphertext = cipher.doFinal(utf8);
    return ciphertext;
   }

  String decrypt(byte[] ciphertext) throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException, 
    InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException, IOException, DataException
   {SecureData.recordTime();
    if (!initialized()) {throw new InvalidKeyException(NO_PASS_PHRASE);}
    cipher.init(Cipher.DECRYPT_MODE, pbeKey, pbeParamSpec);
    byte[] utf8 = cipher.doFinal(ciphertext);
    String raw = new String(utf8);                  //reconvert to a string
    if (randomPrefixLength<0) throw new DataException("Badly configured ecrypter");        //encrypter should have been configured
    return (randomPrefixLength==0)?raw:raw.substring(randomPrefixLength); //remove random prefix if one had been added
   }
  
  String hexEncrypt(String raw) throws DataException                //text encryption
   {try {return toHexString(encrypt(raw));}
    catch (InvalidKeyException e) {throw new DataException("encryption error: invalid key\n"+e.getMessage());}
    catch (BadPaddingException e) {throw new DataException("encryption error: incorrect pass phrase");}
    catch (IllegalBlockSizeException e) {throw new DataException("encryption error: illegal block size");}
    catch (InvalidAlgorithmParameterException e) {throw new DataException("encryption error: invalid algorithm");}
    catch (IOException e) {throw new DataException("I/O error: "+e.getMessage());}
   }
  
  String decryptHex(String hex) throws DataException
   {try {return decrypt(fromHexString(hex));}
    catch (InvalidKeyException e) {throw new DataException("decryption error: invalid key\n"+e.getMessage());}
    catch (BadPaddingException e) {throw new DataException("decryption error: incorrect pass phrase");}
    catch (IllegalBlockSizeException e) {throw new DataException("decryption error: illegal block size");}
    catch (InvalidAlgorithmParameterException e) {throw new DataException("decryption error: invalid algorithm");}
    catch (NoSuchAlgorithmException e) {throw new DataException("decryption error: no such algorithm");}
    catch (NoSuchPaddingException e) {throw new DataException("decryption error: no such padding");}
    catch (IOException e) {throw new DataException("I/O error: "+e.getMessage());}
   }
  
  private static String getRandomChars(int length) //random string to precede data in order to vary encrypted data sequence
   {StringBuffer buf = new StringBuffer();
    for (int i=0; i<length; i++)
     buf.append(CHAR_SET.charAt(random.nextInt(CHAR_SET.length())));
    return buf.toString();
   }

  void setRandomPrefixLength(int n) {randomPrefixLength = n;}

  static byte[] fromHexString(String hexString)         //conversion of hex string to byte array
   {byte[] bytes = new byte[hexString.length()/2];
    for (int i=0; i<hexString.length(); i+=2)
     {int nibble = (int)Integer.decode("0x"+hexString.substring(i,i+2));
      if (nibble > 127) nibble-=256;
      bytes[i/2] = (byte)nibble;
     }
    return bytes;
   }

  static String toHexString(byte[] bytes)               //conversion of byte array to hex string
   {StringBuffer buffer = new StringBuffer();
    for (int i=0; i<bytes.length; i++)
     {int nibble = (bytes[i]<0)?bytes[i]+256:(int)bytes[i];
      String s = Integer.toHexString(nibble);
      if (nibble < 16) s = "0"+s;
      buffer.append(s);
     }
    return buffer.toString();
   }
 }
