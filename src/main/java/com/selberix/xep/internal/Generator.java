/*
 * Turns a Java class into class definitions written with XMLClassGenerator, then loads and
 * compiles them through the persister's server calls. The public generate first asks the server
 * whether the stored class is up to date. If it is, nothing is produced; if the server reports it
 * recompiled while its extent still holds data, the import is refused. Otherwise the private
 * generate walks the class, its interfaces, its superclasses in full mode and its embedded classes
 * depth first, loading each definition and recording its name after its dependencies. All recorded
 * classes are then compiled in that order, and the codeGenerator field is replaced for each class.
 */
package com.selberix.xep.internal;

import com.selberix.util.XMLClassGenerator;
import com.selberix.xep.EventPersister;
import com.selberix.xep.XEPException;
import com.selberix.xep.annotations.Embedded;
import com.selberix.xep.annotations.Id;
import com.selberix.xep.annotations.Index;
import com.selberix.xep.annotations.IndexType;
import com.selberix.xep.annotations.Indices;

import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class Generator {
	/**
	 * Results of eventUpToDate, decoded from the server's CompareTimestamp reply.
	 */
	private static final int EVENT_NO_SUCH = 0;
	private static final int EVENT_UP_TO_DATE = 1;
	private static final int EVENT_RECOMPILED = 2;

	private EventPersister persister;
	private XMLClassGenerator codeGenerator;
	/**
	 * Flat mode by default: the hierarchy is folded into one class, superclasses are not generated
	 * separately, and every embedded class becomes a serial object.
	 */
	private boolean flatMode = true;

	public Generator(EventPersister persister) {
		this.persister = persister;
	}
	
	/**
	 * true selects flat mode, false selects full mode.
	 */
	public void setImportMode(boolean importMode) {
		flatMode = importMode;
	}
	
	public final List<String> generate(String className, Class clazz) {
		className = TypeMap.normalizeName(className);

		if (clazz.isInterface()) {
			throw new XEPException(className + " is an interface, cannot be imported.");
		}
		
		TypeMap.isEvent(clazz, new ArrayDeque<Class<?>>());
		
		int upToDate = eventUpToDate(clazz, className);
		
		// if the class is up to date, nothing needs to be generated
		if (upToDate == EVENT_UP_TO_DATE) {
			return new ArrayList<String>();
		}

		// Read before generation, the extent state decides both the refusal below and the cleanup
		// after compiling.
		boolean extentEmpty = extentEmpty(className);
		if (upToDate == EVENT_RECOMPILED && !extentEmpty) {
	        throw new XEPException("Cannot import - extent for " + className + " not empty.");
		}

		// recurse, it will generate the class and all embedded classes
		List<String> generatedClasses = new ArrayList<String>();		
		// Names are added only after their superclasses, interfaces and embedded classes, so the
		// list comes out in dependency order.
		generate(clazz, false, generatedClasses);
		
		// compile all classes
		compile(generatedClasses);
		if (extentEmpty) {
			cleanupExtent(className);
		}
		
		return generatedClasses;
	}
	
	/**
	 * Reads the last-modified time of the compiled .class resource; the simple name of a member
	 * class does not name its .class file, so its top-level class is used. Any failure, including
	 * a missing resource, yields the epoch-zero timestamp string instead.
	 */
	public static String getClassLastCompiled(Class clazz) {
		try {
			if (clazz.isMemberClass()) {
				clazz = TypeMap.getTopLevelClass(clazz);
			}
			
			String unqualifiedName = clazz.getSimpleName() + ".class";
			return new Timestamp(clazz.getResource(unqualifiedName).openConnection().getLastModified()).toString();
		} catch (Exception e) {
			return new Timestamp(0).toString();
		}
	}
	
	/**
	 * Recursion stops at enums, at java.io.Serializable and at names already in generatedClasses.
	 */
	private synchronized void generate(Class clazz, boolean serial, List<String> generatedClasses) {
		if (clazz.isEnum()) {
			return;
		}
		
		if (generatedClasses.contains(clazz.getName())) {
			return;
		}
		
		if (serial && generatedClasses.contains(clazz.getName())) {
			return;
		}
		
		if (clazz == java.io.Serializable.class) {
		  return;
		}

		Class superClass = clazz.getSuperclass();
		// Only full mode generates the superclass as a class of its own.
		if (!flatMode && superClass != null && superClass != java.lang.Object.class) {
			generate(superClass, serial, generatedClasses);
		} 

		// Interfaces are generated in both modes; in full mode they become abstract classes.
		Class[] interfaces = clazz.getInterfaces();	
		for (int i = 0; i < interfaces.length; i ++) {
			generate(interfaces[i], serial, generatedClasses);
		}
						
		String cosClassName = TypeMap.normalizeName(clazz.getName());

		Set<Class> embeddedClasses = new HashSet<Class>();
		// getClassText fills embeddedClasses with the classes its property types need, through
		// TypeMap.getCOSType.
		String classText = getClassText(cosClassName, clazz, serial, embeddedClasses);


		for (Class embClass: embeddedClasses) {
			String embClassName = TypeMap.normalizeName(embClass.getName());
			boolean isEmbeddedSerial = false;
			// In full mode, an embedded class is a serial object only if annotated @Embedded.
			// In flat mode, all embedded classes are serial objects.
			if (flatMode || embClass.isAnnotationPresent(Embedded.class)) {
				isEmbeddedSerial = true;
			}
			
			// Embedded classes that the server already has up to date are not regenerated.
			if (eventUpToDate(embClass, TypeMap.normalizeName(embClassName)) != EVENT_UP_TO_DATE) {
				generate(embClass, isEmbeddedSerial, generatedClasses);
			}
		}

		// The class is loaded only after everything it depends on, and recorded last.
		Util.loadClass(persister, classText);
		generatedClasses.add(cosClassName);
	}

	private synchronized int eventUpToDate(Class clazz, String cosClassName) {		
		// Sends the normalized name and the .class timestamp; any reply other than recompiled or
		// false counts as up to date.
		String response = (String) persister.callFunction("CompareTimestamp", "%apiXEP", cosClassName, getClassLastCompiled(clazz));		
		if (response.equals("recompiled")) {
			return EVENT_RECOMPILED; 
		} else if (response.equals("false")) {
			return EVENT_NO_SUCH;
		} else {
			return EVENT_UP_TO_DATE;	
		}
	}
	
	private void addSupers(boolean isInterface, Object classDef, Class superClass, Class[] interfaces) {
		String supers = "";
		
		if (!isInterface) {
			supers = "%Library.Persistent";
		}	
		
		if (superClass != null && superClass != java.lang.Object.class) {
			if (!supers.equals("")) {
				supers += ",";
			} 
			supers += TypeMap.normalizeName(superClass.getName());
		}
		
		for (int i = 0; i < interfaces.length; i++) { 
			if (!supers.equals("")) {
				supers += ",";
			}
			
			supers += TypeMap.normalizeName(interfaces[i].getName());
		}
		
		codeGenerator.addSuper(classDef, supers);
	}	
	
	private synchronized Object createClass(Class clazz, String className, boolean serial) {
		String sqlName = className;
		// The SQL table name is the part after the last dot: a.b.Event gives Event.
		int li = className.lastIndexOf(".");
		if (li != -1) {
			sqlName = className.substring(li + 1);
		}

	    Object classDef = codeGenerator.createEmptyClass(className);

		// Serial classes take only %Library.SerialObject as their super.
		if (serial) {
	    	codeGenerator.addSuper(classDef, "%Library.SerialObject");
	    }
	    else {
		    Class superClass = clazz.getSuperclass();
		    Class[] interfaces = clazz.getInterfaces();
	    	
		    // Flat mode, or a class with no superclass and no interfaces, needs only
		    // %Library.Persistent.
		    if (flatMode || (superClass == java.lang.Object.class && interfaces.length == 0)) {
		    	codeGenerator.addSuper(classDef,"%Library.Persistent");
		    } else {
		    	addSupers(clazz.isInterface(), classDef, superClass, interfaces);  
		    }
		    
		    // In full mode an interface becomes an abstract class without table settings.
		    if (flatMode || !clazz.isInterface()) {
			    codeGenerator.addDdlAllowed(classDef);
				codeGenerator.setSqlTableName(classDef, sqlName);
				codeGenerator.setClassType(classDef, "persistent");
		    } else {
	    		codeGenerator.makeAbstract(classDef);
	    	}
		} 		

		// The same timestamp string that eventUpToDate sends to CompareTimestamp.
		codeGenerator.createParameter(classDef, "IMPORTTIMESTAMP", getClassLastCompiled(clazz));
		// Flat-mode and serial classes are final and carry IMPORTFLAGS 1; all others carry 0.
		if (flatMode || serial) {
			codeGenerator.defineIsFinal(classDef, true);
		}	
		
		if (flatMode || serial) {
			codeGenerator.createParameter(classDef, "IMPORTFLAGS", "1");
		} else {
			codeGenerator.createParameter(classDef, "IMPORTFLAGS", "0");
		}
		
		return classDef;
	}	
	
	private synchronized String getClassText(String cosClassName, Class clazz, boolean serial, Set<Class> embeddedClasses) {
	    // A fresh generator for each class; createClass, generateIndices and generateProperties
	    // all write through this field, so it must be set first.
	    codeGenerator = new XMLClassGenerator();
	    Object classDef = createClass(clazz, cosClassName, serial);
	    generateIndices(classDef, clazz, serial);

	    generateProperties(clazz, classDef, embeddedClasses);
	    return codeGenerator.saveAsString(classDef);		
	}
	
	private synchronized void generateProperties(Class clazz, Object classDef, Set<Class> embeddedClasses) {
		// In full mode only the class's own fields become properties, since the generated
		// superclass holds the inherited ones.
		List<Field> fields = FieldInfo.getAllFields(clazz, flatMode);
		for (int i = 0; i < fields.size(); i ++) {
			Field field = fields.get(i);
			
			String propertyName = TypeMap.normalizeName(field.getName());			

			// Property names of 180 characters or more are rejected.
			if (propertyName.length() > 179) {
				throw new XEPException("Property name for " + propertyName + " is longer than 180 characters.");
			}

			// A generated @Id field gets no property.
			if (!generatedIdField(field)) {
				codeGenerator.createProperty(classDef, propertyName, 
					TypeMap.getCOSType(field, field.getType(), persister.getInterfaceResolver(), embeddedClasses, !flatMode));	
			}
		}
	}	
	
	private static boolean generatedIdField(Field field) {
		Id idAnnotation = field.getAnnotation(Id.class);
		if ((idAnnotation != null) && idAnnotation.generated()) {
			return true;
		}
		return false;
	}

	private synchronized void generateIndices(Object classDef, Class clazz, boolean serial) {
		if (clazz.isInterface()) {
			return;
		}
		
		// Index lookup sees all fields, inherited ones included, whatever the mode, so index
		// annotations may name superclass fields.
		List<Field> fields = FieldInfo.getAllFields(clazz, true);
		
		String[] idKeys = null;
		Index[] indices = getIndexAnnotations(clazz);

		boolean inheritedId = false;
		
		Field idField = null;
		for (int i = 0; i < fields.size(); i ++) {
			Field field = fields.get(i);
			// Any projectable field from a superclass sets inheritedId, whether or not it carries
			// @Id; only the class's own fields are checked for @Id, and a second one is an error.
			if (field.getDeclaringClass() != clazz) {
				inheritedId = true; 
				continue;
			}

			Id idAnnotation = field.getAnnotation(Id.class);
			if (idAnnotation != null) {
				if (idField != null) {
					throw new XEPException("Cannot have more than one @Id.");
				}
				idField = fields.get(i);			
			}
		}

		if (idField != null) {
			Id idAnnotation = idField.getAnnotation(Id.class);
			// A generated id must be exactly java.lang.Long, and no id key is created for it here.
			if (idAnnotation.generated()) {
				if (idField.getType() != Long.class) {
					throw new XEPException("Generated @Id has to be java.lang.Long type.");
				}
				
			} else {
				Class idClass = idField.getType();
	
				if (idClass != int.class && idClass != java.lang.Integer.class && idClass != long.class && idClass != java.lang.Long.class && idClass != String.class) {
					throw new XEPException("User defined @Id can be only int, long, Integer, Long or String.");
				}				
				String name = TypeMap.normalizeName(idField.getName());
				// The id key is named after its property and covers that property alone.
				codeGenerator.createIdKey(classDef, name, name);
			}
		}

		// Without index annotations, a non-serial full-mode class needs its own @Id or an
		// inherited field.
		if (indices == null || indices.length == 0) {
			// No index annotations: full mode requires a user defined id key
			if (!serial && idField == null && !flatMode && !inheritedId) {
				throw new XEPException("Unable to import " + clazz.getName() + ". User defined id key required in full mode.");
			}
			return;
		}
				
		for (int j = 0; j < indices.length; j ++) {
			String[] indexFields = indices[j].fields();
			String indexName = indices[j].name();
			
			// The name is checked before the empty-name skip, so an empty name passes the check
			// and the index is then ignored.
			verifyIndexName(indexName);
			
			if (fields.isEmpty() || indexName.equals("")) {
				continue;
			}
			
			String indexFieldNames = "";
			for (int k = 0; k < indexFields.length; k++) {
				boolean found = false;
				
				// Each listed name is normalized and must match a normalized field name, inherited
				// ones included. Example: index fields a and b give a,b.
				indexFields[k] = TypeMap.normalizeName(indexFields[k]);
	
				for (int l = 0; l < fields.size(); l++) {
					if (TypeMap.normalizeName(fields.get(l).getName()).equals(indexFields[k])) {
						if (!indexFieldNames.equals("")) {
							indexFieldNames += ",";
						}						
	
						indexFieldNames += indexFields[k];
						found = true;
						break;
					}
				}
				if (!found) {
					throw new XEPException("Invalid index " + indexName + " (index field " + indexFields[k] + " not found)");
				}
			}
			
			// An index that lists no fields is skipped.
			if (indexFieldNames.equals("")) {
				continue;
			}
			
			IndexType indexType = indices[j].type();
			// none adds nothing; simple adds a plain index; idkey adds the class's single id key
			// and cannot be combined with @Id; any other type is passed on by its name.
			if (indexType != IndexType.none) {
				if (indexType == IndexType.simple) {
					codeGenerator.createIndex(classDef, indexName, indexFieldNames);
				} else if (indexType == IndexType.idkey) {
					if (idKeys != null) {
						throw new XEPException("Only one IDKEY allowed.");
					}
					
					if (idField != null) {
						throw new XEPException("IDKEY specified for a class already marked with @Id.");
					}
					codeGenerator.createIdKey(classDef, indexName, indexFieldNames);
					idKeys = indexFields;
				} else {
					codeGenerator.createIndex(classDef, indexName, indexFieldNames, indices[j].type().toString());
				}
			}
		}		
	}	
	
	private static void verifyIndexName(String indexName) {
		if (indexName.contains("_") || indexName.contains("$")) {
			throw new XEPException("Invalid index name: " + indexName);
		}
	}
	
	private static Index[] getIndexAnnotations(Class clazz) {
		Indices indices = (Indices)clazz.getAnnotation(Indices.class);
		if (indices != null) {
			return indices.value();
		}
		
		Index index = (Index)clazz.getAnnotation(Index.class);
		if (index == null) {
			return null;
		}		
		
		Index[] ia = new Index[1];
		ia[0] = index;
		return ia;
	}

	/**
	 * Compiles in list order, which puts dependencies first.
	 */
	private synchronized void compile(List<String> classes) {
		for (String className: classes) {	
			Util.callApiXEP(persister, "Compile", className);
		}
	}
	 
	private boolean extentEmpty(String className) {	
		// A reply of 0 means the extent holds data; any other reply counts as empty.
		return !persister.callFunction("IsExtentEmpty", "%apiXEP", className).equals("0");
	}

	private void cleanupExtent(String className) {
		Util.callApiXEP(persister, "CleanUpExtent", className);
	}
}
