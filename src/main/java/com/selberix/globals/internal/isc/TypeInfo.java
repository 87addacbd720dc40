/*
 * Serializable description of a Java type, with a type code from Types. For composite types, the
 * fields array holds one nested TypeInfo per field. matches compares this description against a
 * current one, recursing into fields. dump prints the tree to standard output, indenting each
 * level by 4 more spaces.
 */
package com.selberix.globals.internal.isc;

import com.selberix.xep.annotations.Serialized;

import java.io.Serializable;

public class TypeInfo implements Serializable {
  public String name;
  public String declaredClassName;
  public String concreteClassName;
  public int typeCode;
  public int arrayDimensions = 0;
  @Serialized public TypeInfo[] fields;

  public TypeInfo() {
    name = null;
    typeCode = 0;
    declaredClassName = null;
    concreteClassName = null;
    fields = null;
  }

  public TypeInfo(String nm, int code) {
    name = nm;
    typeCode = code;
    declaredClassName = null;
    concreteClassName = null;
    fields = null;
  }

  /**
   * The argument decides the rule. An interface-array argument accepts this being an interface
   * array or object array, and an interface argument accepts interface or object; neither case
   * checks names or fields. Otherwise each string field must be equal, with null matching only
   * null. Codes and array dimensions must be equal, and the field arrays must both be null or have
   * the same length and match pair by pair.
   */
  public boolean matches(TypeInfo currentTypeInfo) {
    if (currentTypeInfo.typeCode == Types.TYPE_INTERFACE_ARRAY) {
      if ((typeCode == Types.TYPE_INTERFACE_ARRAY) || (typeCode == Types.TYPE_OBJECT_ARRAY)) return(true);
      return(false);
    }else{
      if (currentTypeInfo.typeCode == Types.TYPE_INTERFACE) {
        if ((typeCode == Types.TYPE_INTERFACE) || (typeCode == Types.TYPE_OBJECT)) return(true);
        return(false);
      }else{
        // Null-safe equality: both null, or this side non-null and equal().
        if (!((name == null && currentTypeInfo.name == null) || (name != null && name.equals(currentTypeInfo.name)))) return(false);
        if (!((declaredClassName == null && currentTypeInfo.declaredClassName == null) || (declaredClassName != null && declaredClassName.equals(currentTypeInfo.declaredClassName)))) return(false);
        if (!((concreteClassName == null && currentTypeInfo.concreteClassName == null) || (concreteClassName != null && concreteClassName.equals(currentTypeInfo.concreteClassName)))) return(false);
        if (typeCode != currentTypeInfo.typeCode) return(false);
        if (arrayDimensions != currentTypeInfo.arrayDimensions) return(false);
        // Example: a TypeInfo with 2 fields against one with 3 returns false here, before any
        // recursion.
        if (!((fields == null && currentTypeInfo.fields == null) || (fields != null && currentTypeInfo.fields != null && fields.length == currentTypeInfo.fields.length))) return(false);
        if (fields != null) {
          for (int ii=0; ii<fields.length; ii++) {
            // Elements of fields must be non-null to be matched here.
            if (!fields[ii].matches(currentTypeInfo.fields[ii])) return(false);
          }
        }
      }
    }
    return(true);
  }

  public void dump(int pad) {
    if (name != null) {dumpPad(pad); System.out.println("name: " + name);}
    if (declaredClassName != null) {dumpPad(pad); System.out.println("declaredClassName: " + declaredClassName);}
    if (concreteClassName != null) {dumpPad(pad);System.out.println("concreteClassName: " + concreteClassName);}
    dumpPad(pad); System.out.println("typeCode: " + typeCode);
    dumpPad(pad); System.out.println("arrayDimensions: " + arrayDimensions);
    // Fields are printed only for object, collection and matching array codes; for any other code
    // a fields array is not shown.
    if (((typeCode == Types.TYPE_OBJECT) ||
         (typeCode == Types.TYPE_OBJECT_ARRAY) ||
         (typeCode == Types.TYPE_LIST) ||
         (typeCode == Types.TYPE_SET) ||
         (typeCode == Types.TYPE_MAP) ||
         (typeCode == Types.TYPE_LIST_ARRAY) ||
         (typeCode == Types.TYPE_SET_ARRAY) ||
         (typeCode == Types.TYPE_MAP_ARRAY)) && (fields != null)) {
      dumpPad(pad); System.out.println("Number of fields: " + fields.length);
      for (int ii=0; ii<fields.length; ii++) {
        dumpPad(pad); System.out.println("Field " + ii + ":");
        // A null entry prints <NULL> at the next indent level instead of recursing.
        if (fields[ii] != null) fields[ii].dump(pad + 4);
        else {dumpPad(pad + 4); System.out.println("<NULL>");}
      }
    }
  }

  private void dumpPad(int pad) {
    for (int ii=0; ii<pad; ii++) {System.out.print(" ");}
  }
}
