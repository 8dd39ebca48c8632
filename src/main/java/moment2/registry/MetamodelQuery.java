package moment2.registry;

import java.util.List;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * MetamodelQuery class
 */
public class MetamodelQuery {

	/** Contains the registry of the metamodels */
	private EmfMetamodelRegistry mmRegistry_;
	
	/**
	 * Constructor.
	 * @param mmRegistry an EmfMetamodelRegistry
	 */
	public MetamodelQuery(EmfMetamodelRegistry mmRegistry)
	{
		mmRegistry_ = mmRegistry;
	}
	/**
	 * Returns the EClass according to NS prefix and EClass.name.
	 * @param prefix
	 * @param className
	 * @return EClass or Null.
	 */
	public EClass getEClass(String prefix, String className) {
		EPackage pk=mmRegistry_.getEPackage(prefix);
		if (pk != null) {
			// A classifier with this name that is not an EClass, such as an EEnum, counts as no class.
			EClass c = pk.getEClassifier(className) instanceof EClass ec ? ec : null;
			if (c != null) {
				return c;
			}
			else {
				// Falls back to the whole family and returns the first class whose name matches,
				// in family order.
				List<EClass> classesFromFamily = mmRegistry_.getAllEClassesFromFamily(prefix);
				for (EClass caux : classesFromFamily) {
					if (caux.getName().equals(className)) {
						return caux;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns the EStructuralFeature according to EPackage.nsPrefix, EClass.name and EStructuralFeature.name.
	 * @param prefix
	 * @param className
	 * @param featureName
	 * @return EStructuralFeature
	 * @throws Exception
	 */
	public EStructuralFeature getEStructuralFeature(
			String prefix, String className, String featureName) throws Exception {
		
		EStructuralFeature sf = null;
		EPackage pk=mmRegistry_.getEPackage(prefix);
		
		if (pk == null) {			
			return sf;
		}
		else {		
			// Unlike getEClass, this search only covers the package itself and never the family.
			EClass cl = pk.getEClassifier(className) instanceof EClass ec ? ec : null;
			if (cl == null) {
				return sf;
			}
			else {
				sf = cl.getEStructuralFeature(featureName);
			}
		}
		return sf;
	}
	
	/**
	 * Returns true or false depending on the registration of the parameter
	 * @param nsPrefix
	 * @return Boolean
	 */
	public Boolean registeredNsPrefix(String nsPrefix) {
		// Reads the shared static map, so the answer covers prefixes registered through any
		// registry instance.
		return EmfMetamodelRegistry.getPrefixPackageRegistry().containsKey(nsPrefix);
	}
	
	/**
	 * Getter of the MMRegistry
	 * @return mmRegistry_
	 */
	public EmfMetamodelRegistry getMmRegistry_() {
		return mmRegistry_;
	}
	
}
