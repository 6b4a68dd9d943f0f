/*
 * Turns the short XML replies of the pushbox server into result codes, counts and flags. Every
 * parser builds a fresh DOM from the reply string, takes the text of the first <v> element and
 * parses it as an int. The int is then compared with one of the constants below or returned as it
 * is. What a parser does when the reply cannot be read differs: paraRetValue returns key 3, most
 * boolean parsers and isUploadNickSuccess throw IllegalStateException, the count parsers return 0,
 * and isSendCommentsSuccess logs and returns false.
 */
package org.norvalio.pushbox.upload;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class ParaUploadRetValue {

  public static final int NET_RET_ERROR = -1;

  public static final int PUSH_BOX_UPLOAD_TYPE_NETUSERMAP = 0;
  public static final int PUSH_BOX_UPLOAD_TYPE_QUESSIONMAP = 1;
  
  
  /**
   * Codes returned as they are by isUploadNickSuccess, so callers compare its int result with
   * these values.
   */
  public static final int UPLOAD_NICK_FAILED = 0;
  public static final int UPLOAD_NICK_SUCCESS = 1;
  public static final int UPLOAD_NICK_EXITS = 2;
  
  public static final int SEND_COMMENTS_SUCCESS = 1;
  public static final int SEND_COMMENTS_FAIL = 0;
  
  public static final int CHANGE_NET_MAP_STATE_SUCCESS = 1;
  public static final int SEND_REPLY_MSG_SUCCESS = 1;
  
  public static final int NICKNAME_EXITS = 1;
  public static final int NICKNAME_NOT_EXITS = 0;
  
  public static final int ANSWER_UPLOAD_SUCCESS = 1;
  
  public static final int LONGIN_FAIL = 0;
  public static final int LOGIN_SUCCESS = 1;
  
  public static final int UPDATEPASS_FAILED = 0;
  public static final int UPDATEPASS_SUCCESS = 1;
  
  /**
   * UploadMapValue key codes; paraRetValue also sets key 3 itself when a reply cannot be parsed,
   * so 3 covers both a server-reported error and a malformed reply.
   */
  public static final int UPLOAD_MAP_RET_SUCCESS = 1;
  
  public static final int UPLOAD_MAP_RET_MAPHASEXIST = 2;
  public static final int UPLOAD_MAP_RET_OTHERERROR = 3;
  
  // External entities in server replies resolve to empty input instead of being loaded
  private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver() {
    // Every parser sets this resolver before parsing, so any external DTD or entity reference
    // reads as empty text.
    public InputSource resolveEntity(String publicId, String systemId) {
      return new InputSource(new StringReader(""));
    }
  };
  
  /**
   * Builds an UploadMapValue from the <v> code, plus the <i> id on success. For example,
   * "<r><v>1</v><i>42</i></r>" gives key 1 and id 42, "<r><v>2</v></r>" gives key 2 and id 0, and
   * unparsable XML gives key 3.
   */
  public static UploadMapValue paraRetValue(String src) {
    UploadMapValue ret = null;
    // String.getBytes uses the platform default charset, so the parser sees the reply's characters
    // in that encoding.
    ByteArrayInputStream bai = new ByteArrayInputStream(src.getBytes());
    try {
       DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();  
       DocumentBuilder db = dbf.newDocumentBuilder();  
       db.setEntityResolver(NO_EXTERNAL_ENTITIES);
       Document doc = db.parse(bai);  
       
       // getElementsByTagName searches the whole tree, so the first <v> at any depth is used. A
       // missing <v> makes item(0) null, and an empty <v/> makes getFirstChild null; both throw
       // into the catch. Whitespace such as "<v> 1</v>" also fails in parseInt.
       Node root = doc.getElementsByTagName("v").item(0);
      String key = root.getFirstChild().getNodeValue();
      int intKey = Integer.parseInt(key);
      // Only UPLOAD_MAP_RET_SUCCESS carries an id.
      if (intKey == UPLOAD_MAP_RET_SUCCESS) {
        ret = new UploadMapValue();
        ret.setKey(intKey);
        // If <i> is missing or not numeric, the exception reaches the catch, which replaces this
        // half-filled value with key 3.
        NodeList  il = doc.getElementsByTagName("i");
        root = il.item(0);
        String id = root.getFirstChild().getNodeValue();
        int intId = Integer.parseInt(id);
        ret.setId(intId);
      } else {
        ret = new UploadMapValue();
        ret.setKey(intKey);
      }
    } catch (Exception e) {
      // Replaces any partly built ret, so a caller never sees key 1 without a parsed id.
      ret = new UploadMapValue();
      ret.setKey(ParaUploadRetValue.UPLOAD_MAP_RET_OTHERERROR);
    } finally {
      try {
        bai.close();
      } catch (Exception e) {
        
      }
    }    
    return ret;
  }
  
  /**
   * True only when <v> parses to exactly 1. A reply that cannot be read throws instead of
   * returning false, so callers must catch IllegalStateException.
   */
  public static boolean isAnswerUploadSuccess(String src) {
    boolean ret = false;
    int intKey = 0;
    ByteArrayInputStream bai = new ByteArrayInputStream(src.getBytes());
    try {
       DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();  
       DocumentBuilder db = dbf.newDocumentBuilder();  
       db.setEntityResolver(NO_EXTERNAL_ENTITIES);
       Document doc = db.parse(bai);  
       
       Node root = doc.getElementsByTagName("v").item(0);
      String key = root.getFirstChild().getNodeValue();
      intKey = Integer.parseInt(key);
    } catch (Exception e) {
      // The new exception carries no message and no cause, so the parse error is not passed on.
      throw new IllegalStateException();
    } finally {
      try {
        bai.close();
      } catch (Exception e) {
        
      }
    }
    if (intKey == ANSWER_UPLOAD_SUCCESS) {
      ret = true;
    }
    return ret;
  }
  
  /**
   * Same parse as isAnswerUploadSuccess; true only for a code of 1, and it throws
   * IllegalStateException when the reply cannot be read.
   */
  public static boolean isUpadateNetStateSuccess(String src) {
    boolean ret = false;
    int intKey = 0;
    ByteArrayInputStream bai = new ByteArrayInputStream(src.getBytes());
    try {
       DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();  
       DocumentBuilder db = dbf.newDocumentBuilder();  
       db.setEntityResolver(NO_EXTERNAL_ENTITIES);
       Document doc = db.parse(bai);  
       
       Node root = doc.getElementsByTagName("v").item(0);
      String key = root.getFirstChild().getNodeValue();
      intKey = Integer.parseInt(key);
    } catch (Exception e) {
      throw new IllegalStateException();
    } finally {
      try {
        bai.close();
      } catch (Exception e) {
        
      }
    }
    if (intKey == CHANGE_NET_MAP_STATE_SUCCESS) {
      ret = true;
    }
    return ret;
  }
  
  /**
   * True only when <v> is 1; any other number gives false, and an unreadable reply throws
   * IllegalStateException.
   */
  public static boolean isSendRplyMsgSuccess(String src) {
    boolean ret = false;
    int intKey = 0;
    ByteArrayInputStream bai = new ByteArrayInputStream(src.getBytes());
    try {
       DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();  
       DocumentBuilder db = dbf.newDocumentBuilder();  
       db.setEntityResolver(NO_EXTERNAL_ENTITIES);
       Document doc = db.parse(bai);  
       
       Node root = doc.getElementsByTagName("v").item(0);
      String key = root.getFirstChild().getNodeValue();
      intKey = Integer.parseInt(key);
    } catch (Exception e) {
      throw new IllegalStateException();
    } finally {
      try {
        bai.close();
      } catch (Exception e) {
        
      }
    }
    if (intKey == SEND_REPLY_MSG_SUCCESS) {
      ret = true;
    }
    return ret;
  }
  
  /**
   * True when <v> is 1; 0 or any other number gives false, and an unreadable reply throws
   * IllegalStateException.
   */
  public static boolean isNickNameExits(String src) {
    boolean ret = false;
    int intKey = 0;
    ByteArrayInputStream bai = new ByteArrayInputStream(src.getBytes());
    try {
       DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();  
       DocumentBuilder db = dbf.newDocumentBuilder();  
       db.setEntityResolver(NO_EXTERNAL_ENTITIES);
       Document doc = db.parse(bai);  
       
       Node root = doc.getElementsByTagName("v").item(0);
      String key = root.getFirstChild().getNodeValue();
      intKey = Integer.parseInt(key);
    } catch (Exception e) {
      throw new IllegalStateException();
    } finally {
      try {
        bai.close();
      } catch (Exception e) {
        
      }
    }
    if (intKey == NICKNAME_EXITS) {
      ret = true;
    }
    return ret;
  }
  
  /**
   * Returns the raw code rather than a boolean, e.g. 2 means UPLOAD_NICK_EXITS. It throws
   * IllegalStateException when the reply cannot be read.
   */
  public static int isUploadNickSuccess(String src) {
    int intKey = 0;
    ByteArrayInputStream bai = new ByteArrayInputStream(src.getBytes());
    try {
       DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();  
       DocumentBuilder db = dbf.newDocumentBuilder();  
       db.setEntityResolver(NO_EXTERNAL_ENTITIES);
       Document doc = db.parse(bai);  
       
       Node root = doc.getElementsByTagName("v").item(0);
      String key = root.getFirstChild().getNodeValue();
      intKey = Integer.parseInt(key);
    } catch (Exception e) {
      throw new IllegalStateException();
    } finally {
      try {
        bai.close();
      } catch (IOException e) {
      }
    }
    return intKey;
  }
  
  /**
   * Returns the count from <v> as it is, so negative values pass through. Because every failure
   * returns 0, "<v>0</v>" and a malformed reply look the same to callers.
   */
  public static int paraSendFlowerCount(String src) {
    int intKey = 0;
    ByteArrayInputStream bai = new ByteArrayInputStream(src.getBytes());
    try {
       DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();  
       DocumentBuilder db = dbf.newDocumentBuilder();  
       db.setEntityResolver(NO_EXTERNAL_ENTITIES);
       Document doc = db.parse(bai);  
       
       Node root = doc.getElementsByTagName("v").item(0);
      String key = root.getFirstChild().getNodeValue();
      intKey = Integer.parseInt(key);
    } catch (Exception e) {
      // Returning from the catch still runs the finally block before the method exits.
      return 0;
    } finally {
      try {
        bai.close();
      } catch (IOException e) {
      }
    }
    return intKey;
  }
  
  /**
   * Same parse as paraSendFlowerCount: the count from <v>, or 0 on any failure.
   */
  public static int paraSendEggCount(String src) {
    int intKey = 0;
    ByteArrayInputStream bai = new ByteArrayInputStream(src.getBytes());
    try {
       DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();  
       DocumentBuilder db = dbf.newDocumentBuilder();  
       db.setEntityResolver(NO_EXTERNAL_ENTITIES);
       Document doc = db.parse(bai);  
       
       Node root = doc.getElementsByTagName("v").item(0);
      String key = root.getFirstChild().getNodeValue();
      intKey = Integer.parseInt(key);
    } catch (Exception e) {
      return 0;
    } finally {
      try {
        bai.close();
      } catch (IOException e) {
      }
    }
    return intKey;
  }
  
  /**
   * True only for a code of 1; an unreadable reply throws IllegalStateException.
   */
  public static boolean isLoginNickSuccess(String src) {
    ByteArrayInputStream bai = new ByteArrayInputStream(src.getBytes());
    int intKey = 0;
    try {
       DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();  
       DocumentBuilder db = dbf.newDocumentBuilder();  
       db.setEntityResolver(NO_EXTERNAL_ENTITIES);
       Document doc = db.parse(bai);  
       
       Node root = doc.getElementsByTagName("v").item(0);
      String key = root.getFirstChild().getNodeValue();
      intKey = Integer.parseInt(key);
    } catch (Exception e) {
      throw new IllegalStateException();
    } finally {
      try {
        bai.close();
      } catch (IOException e) {
      }
    }
    return intKey == LOGIN_SUCCESS;
  }
  
  /**
   * The only boolean parser that logs and returns false on a malformed reply instead of throwing.
   * A null reply, from a failed request, also gives false.
   */
  public static boolean isSendCommentsSuccess(String src) {
    // Checked before getBytes, which needs a non-null string.
    if (src == null) {
      return false;
    }
    ByteArrayInputStream bai = 
        new ByteArrayInputStream(src.getBytes());
    boolean ret = false;
    try {
       DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();  
       DocumentBuilder db = dbf.newDocumentBuilder();  
       db.setEntityResolver(NO_EXTERNAL_ENTITIES);
       Document doc = db.parse(bai);  
       
       Node root = doc.getElementsByTagName("v").item(0);
       String key = root.getFirstChild().getNodeValue();
       int intKey = Integer.parseInt(key);
       ret = intKey == SEND_COMMENTS_SUCCESS;
    } catch (Exception e) {
      // Logged under the tag "error"; ret keeps its initial false.
      Log.e("error", "error", e);
    } finally {
      try {
        bai.close();
      } catch (IOException e) {
      }
    }
    
    return ret;
  }
  
  /**
   * True only when <v> is 1; an unreadable reply throws IllegalStateException.
   */
  public static boolean isUpdatePassSuccess(String src) {
    ByteArrayInputStream bai = 
        new ByteArrayInputStream(src.getBytes());
    
    int intKey = 0;
    try {
       DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();  
       DocumentBuilder db = dbf.newDocumentBuilder();  
       db.setEntityResolver(NO_EXTERNAL_ENTITIES);
       Document doc = db.parse(bai);  
       
       Node root = doc.getElementsByTagName("v").item(0);
      String key = root.getFirstChild().getNodeValue();
      intKey = Integer.parseInt(key);
    } catch (Exception e) {
      throw new IllegalStateException();
    } finally {
      try {
        bai.close();
      } catch (IOException e) {
      }
    }
    return intKey == UPDATEPASS_SUCCESS;
  }
  
  /**
   * key holds an UPLOAD_MAP_RET_* code. id is set only when key is 1 and otherwise stays 0.
   */
  public static class UploadMapValue {
    private int key;
    private int id;
    
    public int getKey() {
      return key;
    }
    public void setKey(int key) {
      this.key = key;
    }
    public int getId() {
      return id;
    }
    public void setId(int id) {
      this.id = id;
    }
    
  }
}
