package com.selberix.xep.internal;

import com.selberix.xep.EventPersister;
import com.selberix.xep.XEPException;
import com.selberix.xep.annotations.Id;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores an object's class information: its class, key fields and other fields.
 */
public final class ClassInfo {
  public String globalName; // object's global name.
  public byte[] globalNameAsBytes; // object's global name as bytes.
  public String cosClassName; // fully qualified class name.
  public Class clazz; // the described class.
  public FieldInfo[] idKeys; // stores object's @id key fields
  public FieldInfo[] fieldInfo; // stores object's other non key fields
  public int indexCount; // number of indices declared on the object
  public boolean isFinal = false; // indicates if the object is final.
  public boolean flat = true;
  public Field generatedKeyField = null;
  /**
   * Stays null for flat classes and for classes whose superclass is Object.
   */
  String inheritancePath;

  public ClassInfo(Class clazz, EventPersister persister) {
    this.clazz = clazz;
  }

  /**
   * idKeys must already hold one entry per key field. Each entry is replaced by the FieldInfo of
   * the same name from fInfo, which is then marked as a key.
   */
  public final synchronized void processIdKeys(FieldInfo[] fInfo) {
    for (int key = 0; key < idKeys.length; key++) {
      for (int i = 0; i < fInfo.length; i++) {
        if (fInfo[i].field.getName().equals(idKeys[key].field.getName())) {
          fInfo[i].isIdKey = true;
          idKeys[key] = fInfo[i];
          break;
        }
      }
    }

    //collects all fields that are not id keys
    List<FieldInfo> nonKeyFields = new ArrayList<>();
    for (FieldInfo fInf : fInfo) {
      if (!fInf.isIdKey) {
        nonKeyFields.add(fInf);
      } else {
        for (int i = 0; i < idKeys.length; i++) {
          if (fInf.field.getName().equals(idKeys[i].field.getName())) {
            idKeys[i] = fInf;
          }
        }
      }
    }

    // If every field is a key, fieldInfo keeps its previous value, which must not be null because
    // processIdAnnotation walks it.
    if (!nonKeyFields.isEmpty()) {
      FieldInfo[] fields = new FieldInfo[nonKeyFields.size()];
      nonKeyFields.toArray(fields);
      this.fieldInfo = fields;
    }

    processIdAnnotation();
  }

  public void processIdAnnotation() {
    boolean seen = false;
    for (int i = 0; i < fieldInfo.length; i++) {
      Id id = fieldInfo[i].field.getAnnotation(Id.class);
      if (id != null) {
        if (seen)
          throw new XEPException("More than one @Id found.");
        if (id.generated()) {
          if (seen)
            throw new XEPException("More than one generated Id found.");
          generatedKeyField = fieldInfo[i].field;
          seen = true;
        } else {
          idKeys = new FieldInfo[1];
          idKeys[0] = fieldInfo[i];
          fieldInfo[i].isIdKey = true;
          seen = true;

        }
      }
    }
  }

  //for a non-flat class, builds the "~"-separated path of class names up to Object
  public void setInheritancePath() {
    if (flat)
      return;

    // For C extends B extends A, path becomes "~B~C" and then "~B~C~". A, whose superclass is
    // Object, is left out.
    String path = "";
    Class levelClass = clazz;
    Class superClass = levelClass.getSuperclass();
    while (superClass != Object.class) {
      path = "~" + TypeMap.normalizeName(levelClass.getName()) + path;
      levelClass = superClass;
      superClass = levelClass.getSuperclass();
    }
    if (!path.equals("")) {
      inheritancePath = path + "~";
    }
  }

}
