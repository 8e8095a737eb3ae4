import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/*******************************************************************************************************************************************
 * This encrypts or decrypts a block of data on behalf of a database (a Data).
 * The data in each block is encrypted using the pass phrase that the user provided.
 * The PasswordDialogue class queries the user for a pass phrase; the whole pass phrase and a random salt, which is saved in the database
 * file, are used by this class to generate a key, which is then stored and used to encrypt and decrypt the data.
 * A database saved without a salt is read with the key that the password, salt and iteration count of the dialogue give.
 *******************************************************************************************************************************************/

class Encrypter
 {private static String NO_PASS_PHRASE = "Pass phrase has not been set";
  private static final String ALGORITHM = "PBEWithMD5AndDES";          //cipher of databases saved without a salt, which are only read
  private static final String KEY_ALGORITHM = "PBKDF2WithHmacSHA256";  //derives the key from the pass phrase and the salt
  private static final String CIPHER = "AES/GCM/NoPadding";            //cipher of databases saved with a salt
  private static final int ITERATIONS = 600000, KEY_LENGTH = 256, SALT_LENGTH = 16, IV_LENGTH = 12, TAG_LENGTH = 128;
  
  private static final String CHAR_SET = "abcdefghijklmnopqrstuvwxyz1234567890"; //characters for random prefix
  static final int RANDOM_PREFIX_LENGTH = 3;                  //length of the random prefix to be coded before encryption
  private int randomPrefixLength = -1;                        //length of prefix to strip after decryption, negative if not configured
  private static Random random = new Random();
  private static SecureRandom secureRandom = new SecureRandom();
  
  private PBEParameterSpec pbeParamSpec;
  private PBEKeySpec pbeKeySpec;
  private SecretKeyFactory keyFac;
  private SecretKey pbeKey;
  private Cipher cipher = null;
  private char[] passPhrase;                                  //the whole pass phrase
  private String salt;                                        //hex salt of the key, saved in the database file
  private SecretKey key;
  private Cipher aes = null;
  private boolean unsalted = false;                           //true while reading a database saved without a salt

  void initialize(PasswordDialogue dialogue) throws DataException
   {SecureData.recordTime();
    try
     {pbeParamSpec = new PBEParameterSpec(dialogue.getSalt(), dialogue.getIterations());
      pbeKeySpec = new PBEKeySpec(dialogue.getPassword());
      keyFac = SecretKeyFactory.getInstance(ALGORITHM);
      pbeKey = keyFac.generateSecret(pbeKeySpec);
      cipher = Cipher.getInstance(ALGORITHM);
      passPhrase = dialogue.getPassPhrase();
      byte[] bytes = new byte[SALT_LENGTH];
      secureRandom.nextBytes(bytes);
      setSalt(toHexString(bytes));                            //a new salt, until a database saved with a salt is read
      aes = Cipher.getInstance(CIPHER);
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
    passPhrase = null; key = null; aes = null;
   }
  
  boolean initialized() {return cipher!=null;}

  void setSalt(String hex) throws DataException     //derive the key from the pass phrase and the salt of a database
   {unsalted = hex.length()==0;                     //a database saved without a salt keeps the key of the dialogue
    if (unsalted) return;
    try
     {key = new SecretKeySpec(SecretKeyFactory.getInstance(KEY_ALGORITHM).generateSecret(
        new PBEKeySpec(passPhrase, fromHexString(hex), ITERATIONS, KEY_LENGTH)).getEncoded(), "AES");
      salt = hex;
     }
    catch (NoSuchAlgorithmException e) {throw new DataException("encryption error: no such algorithm: "+KEY_ALGORITHM);}
    catch (InvalidKeySpecException e) {throw new DataException("encryption error: invalid key specification");}
   }

  String getSalt() {return salt;}
  
  byte[] encrypt(String raw) throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException, 
    InvalidAlgorithmParameterException, IOException                   //binary encryption
   {SecureData.recordTime();
    //add a random prefix to the data so that equal values do not give equal encrypted data
    raw = getRandomChars(RANDOM_PREFIX_LENGTH)+raw;

    if (!initialized()) throw new InvalidKeyException(NO_PASS_PHRASE);
    aes.init(Cipher.ENCRYPT_MODE, key, secureRandom);         //with a new random initialization vector for each value
    byte[] utf8 = raw.getBytes(StandardCharsets.UTF_8);
    byte[] ciphertext = aes.doFinal(utf8);
    byte[] iv = aes.getIV();                                  //the initialization vector precedes the encrypted value
    byte[] ivAndCiphertext = Arrays.copyOf(iv, iv.length+ciphertext.length);
    System.arraycopy(ciphertext, 0, ivAndCiphertext, iv.length, ciphertext.length);
    return ivAndCiphertext;
   }

  String decrypt(byte[] ciphertext) throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException, 
    InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException, IOException, DataException
   {SecureData.recordTime();
    if (!initialized()) {throw new InvalidKeyException(NO_PASS_PHRASE);}
    String raw;
    if (unsalted)                                   //saved in the default charset
     {cipher.init(Cipher.DECRYPT_MODE, pbeKey, pbeParamSpec);
      raw = new String(cipher.doFinal(ciphertext));
     }
    else
     {aes.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH, ciphertext, 0, IV_LENGTH));
      raw = new String(aes.doFinal(ciphertext, IV_LENGTH, ciphertext.length-IV_LENGTH), StandardCharsets.UTF_8);
     }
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
     {int value = Integer.decode("0x"+hexString.substring(i,i+2));
      if (value > 127) value-=256;
      bytes[i/2] = (byte)value;
     }
    return bytes;
   }

  static String toHexString(byte[] bytes)               //conversion of byte array to hex string
   {StringBuffer buffer = new StringBuffer();
    for (int i=0; i<bytes.length; i++)
     {int value = (bytes[i]<0)?bytes[i]+256:bytes[i];
      String s = Integer.toHexString(value);
      if (value < 16) s = "0"+s;
      buffer.append(s);
     }
    return buffer.toString();
   }
 }
