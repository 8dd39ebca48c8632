package moment2.registry;

import groovy.transform.ToString;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceFactoryImpl;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.impl.EcoreResourceFactoryImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;

/**
 * Metamodel registry for EMF
 */
@ToString
public class EmfMetamodelRegistry {

	/** Resource set ecore specific */
	public static ResourceSet resourceSet;
	/** Contains a mapping between the NS prefix and the NS URI */
	protected static Map<String,String> prefixPackageRegistry_;
	/** Contains the family of a metamodel */
	protected static Map<String,List<String>> metamodelFamily_;
	
	static {
		// Static maps are shared by every registry instance and never cleared, so prefixes and
		// families gathered by one instance stay visible to all later ones.
		prefixPackageRegistry_ = new HashMap<>();
		metamodelFamily_ = new HashMap<>();
	}
	
	public EmfMetamodelRegistry() {
		// The static resource set is created by the first registry and, like the static maps,
		// shared by all later ones.
		if (resourceSet == null) {
			resourceSet = new ResourceSetImpl(); //the resource set
		}
		
		// Register the default resource factory
		resourceSet.getResourceFactoryRegistry().
				getExtensionToFactoryMap().put("ecore", 
					new EcoreResourceFactoryImpl());
		
		// init EPackage
		EPackage pk = EcorePackage.eINSTANCE;
		// Touching eClass() forces the Ecore package to initialise and register itself before the
		// global registry keys are copied below.
		pk.eClass();

		// register resource factories
		resourceSet.getResourceFactoryRegistry()
				.getExtensionToFactoryMap()
				.put("*", new XMIResourceFactoryImpl());

		// getting registered packages (instead of using the metamodels directly)
		ArrayList<String> nsUriList = new ArrayList<String>();
		// The keys are copied first because resolving a package descriptor can add entries to the
		// global registry while it is being iterated.
		for (String nsUri : EPackage.Registry.INSTANCE.keySet()) {
			nsUriList.add(nsUri);
		}
		for(String nsUri : nsUriList) {
			try {
				EPackage pka = EPackage.Registry.INSTANCE.getEPackage(nsUri);
				if (pka != null) {
					// When two packages share a prefix, the last one registered wins.
					prefixPackageRegistry_.put(pka.getNsPrefix(), nsUri);
					resourceSet.getPackageRegistry().put(pka.getNsURI(), pka);
					System.out.println("registering metamodel: " + pka.getNsURI());
				}
			} catch (Exception e) {
				// A package that fails to initialise is skipped without stopping the others.
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Getter of the prefixPackageRegistry, a Map with prefix and NS URI.
	 * @return prefixPackageRegistry_ a Map with prefix and NS URI.
	 */
	public static Map<String,String> getPrefixPackageRegistry() {
		return prefixPackageRegistry_;
	}
	
	/**
	 * Load a metamodel into the registry
	 * @param filePath path of the file to load
	 * @return Resource containing the metamodel
	 */
	public Resource loadMetamodel(String filePath) {
		return loadMetamodel(filePath, false);
	}
	
	/**
	 * Load a metamodel into the registry
	 * @param filePath path of the file to load
	 * @param standalone set true to also register in the global package registry
	 * @return Resource containing the metamodel
	 */
	public Resource loadMetamodel(String filePath, boolean standalone) {
		URI uri = getUriFromPath(filePath);
		Resource rMM = resourceSet.getResource(uri, true);
		
		for (EObject obj : rMM.getContents()) {
			// Every root object of a metamodel file must be an EPackage, or this cast throws
			// ClassCastException.
			EPackage pk = (EPackage) obj;
			String pkNsUri = pk.getNsURI();
			String pkNsPrefix = pk.getNsPrefix();
			if (EPackage.Registry.INSTANCE.containsKey(pkNsUri)) {
				prefixPackageRegistry_.put(pkNsPrefix, pkNsUri);
				
			} 
			else {
				// The first package loaded for an NS URI is kept; reloading the same URI leaves
				// the earlier EPackage and prefix mapping in place.
				if (!resourceSet.getPackageRegistry().containsKey(pkNsUri)) {
					if (standalone) {
						EPackage.Registry.INSTANCE.put(pkNsUri, pk);
					}
					resourceSet.getPackageRegistry().put(pkNsUri, pk);
					prefixPackageRegistry_.put(pkNsPrefix, pkNsUri);
				} 
			}
			URI mmLocationUri = rMM.getURI(); //path & file to the metamodel file
			// The family is computed once per prefix by reloading the file in a separate resource
			// set; later loads under the same prefix keep the first family.
			if (!metamodelFamily_.containsKey(pkNsPrefix)) {
				metamodelFamily_.put(pkNsPrefix, MetamodelFamily.getMetamodelFamilyNsURIs(mmLocationUri));
			}			
		}
		return rMM;
	}
	
	/**
	 * Return the URI of the file.
	 * @param filePath
	 * @return URI
	 */
	private URI getUriFromPath(String filePath) {
		File file = new File(filePath);
		URI uri = null;
		// An existing file gives an absolute file URI; an existing directory is treated as a
		// platform path, taken as given when it already starts with "platform:/".
		if (file.exists()) {
			if(file.isFile()) {
				uri = URI.createFileURI(file.getAbsolutePath());
			}
			else {
				if (filePath.startsWith("platform:/")) {
					uri = URI.createURI(filePath);
				}
				else {
					uri = URI.createPlatformResourceURI(filePath,false);
				}
			}
		}
		else {
			// A path that does not exist yet resolves against the working directory:
			// "out/m.xmi" resolves to the absolute path of "out" plus "/m.xmi".
			uri =  URI.createFileURI(file.getAbsolutePath());
		}
		return uri;
	}

	/**
	 * Load a model into the registry
	 * @param filePath path of the file to load
	 * @param persistent set true to keep the model in the resource set
	 * @return Resource containing the model
	 */
	public Resource loadModel(String filePath, Boolean persistent) {
		URI uri = getUriFromPath(filePath);
		Resource r = null;
		try {
			r= resourceSet.getResource(uri, true); //true = load on demand
		} 
		catch (Exception e) {
			// retry once
			r= resourceSet.getResource(uri, true);
		}
		// persistent must not be null, because comparing it with false unboxes it; when false the
		// resource is still returned but no longer held by the resource set.
		if (persistent == false) {
			resourceSet.getResources().remove(r);
		}
		EcoreUtil.resolveAll(resourceSet);
		return r;		
	}
	
	/**
	 * Create an empty model based on the path and filename
	 * @param uri URI of the model
	 * @return Resource containing the model
	 */
	public Resource createModel(URI uri) {
		// The same URI always gives back the same Resource, emptied, and nothing is read from
		// disk.
		Resource r = resourceSet.getResource(uri, false); //false = no loading in resource
		if (r==null) {
			r= resourceSet.createResource(uri);
		}
		else {
			r.getContents().clear();
		}
		return r;		
	}
	
	/**
	 * Create an empty model based on the path and filename
	 * @param filePath the path of the model to create
	 * @return Resource containing the model
	 */
	public Resource createModel(String filePath) {
		URI uri = getUriFromPath(filePath);
		
		Resource r = resourceSet.getResource(uri, false); //false = no loading in resource
		if (r==null) {
			r= resourceSet.createResource(uri);			
		}
		else {
			r.getContents().clear();
		}
		return r;		
	}

	/**
	 * Returns a list of EPackages according to the nsPrefix
	 * @param nsPrefix prefix identifier of the EPackage
	 * @return An EList of EPackages
	 */
	public EList<EPackage> getEPackageByNsPrefix(String nsPrefix) {		
		EList<EPackage> pkList = new BasicEList<>();
		
		if(prefixPackageRegistry_.containsKey(nsPrefix)) {
			String nsUri = prefixPackageRegistry_.get(nsPrefix);
			EPackage pk = getEPackageFromRegistries(nsUri);
			pkList.add(pk);
		}
		return pkList;
	}
	
	/**
	 * Returns the EPackage according to the nsPrefix, or to the NS URI if the prefix is not registered
	 * @param prefix prefix identifier or NS URI of the EPackage
	 * @return An instance of EPackage
	 */
	public EPackage getEPackage(String prefix) {		
		
		if(prefixPackageRegistry_.containsKey(prefix)) {
			String nsUri = prefixPackageRegistry_.get(prefix);
			// A registered prefix is looked up first; any other argument is treated as an NS URI.
			return getEPackageFromRegistries(nsUri);
		}
		return getEPackageFromRegistries(prefix);
	}

	private EPackage getEPackageFromRegistries(String nsUri) {
		// The global registry takes precedence over the resource set registry for the same NS URI.
		if(EPackage.Registry.INSTANCE.containsKey(nsUri)) {
			return EPackage.Registry.INSTANCE.getEPackage(nsUri);
		}
		else if (resourceSet.getPackageRegistry().containsKey(nsUri)) {
			return resourceSet.getPackageRegistry().getEPackage(nsUri);
		}
		else {
			return null;
		}
	}

	
	public EObject getEObject(URI uri) throws Exception {
		EObject result =null;
		try {
			// Load failures are printed and thrown on to the caller.
			result=resourceSet.getEObject(uri, true);
		}
		catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return result;
	}
	
	/**
	 * register a file type into the registry by using the file extension
	 * @param extension 
	 * @param factory the resource factory to convert
	 */
	public void registerFactory(String extension, ResourceFactoryImpl factory) {
		resourceSet.getResourceFactoryRegistry().
		getExtensionToFactoryMap().put(extension, factory);
	}
	

	
	/**
	 * load registered metamodels into a metamodel registry
	 */
	public void refreshRegistry() {
		for(String nsUri : EPackage.Registry.INSTANCE.keySet()) {
			try {
				Object pk = EPackage.Registry.INSTANCE.get(nsUri);
				// Entries that are still lazy descriptors are not EPackages yet and are skipped
				// until something initialises them.
				if (pk instanceof EPackage) {
					prefixPackageRegistry_.put(((EPackage) pk).getNsPrefix(), nsUri);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Return all the EClasses that are in the family
	 * @param nsPrefix
	 * @return List<EClass> 
	 */
	public List<EClass> getAllEClassesFromFamily(String nsPrefix) {
		List<EClass> classes = new ArrayList<>();		
		if(metamodelFamily_.containsKey(nsPrefix)) {
			List<String> nsUris = getMetamodelFamilyURIs(nsPrefix);
			for(String nsUri : nsUris) {
				// A family NS URI that resolves in neither registry, such as a referenced metamodel
				// that was never loaded, is skipped.
				EPackage pk = getEPackage(nsUri);
				if (pk == null) {
					continue;
				}
				EList<EClassifier> eclist = pk.getEClassifiers();
				for(EClassifier ec : eclist) {
					if (ec instanceof EClass) {
						classes.add((EClass) ec);
					}
				}				
			}
		}
		return classes;
	}
	/**
	 * Return all the EEnums that are in the family
	 * @param nsPrefix
	 * @return List<EEnum> 
	 */
	public List<EEnum> getAllEEnumsFromFamily(String nsPrefix) {
		List<EEnum> enums = new ArrayList<>();		
		if(metamodelFamily_.containsKey(nsPrefix)) {
			List<String> nsUris = getMetamodelFamilyURIs(nsPrefix);
			for(String nsUri : nsUris) {
				EPackage pk = getEPackage(nsUri);
				if (pk == null) {
					continue;
				}
				EList<EClassifier> eclist = pk.getEClassifiers();
				for(EClassifier ec : eclist) {
					if (ec instanceof EEnum) {
						enums.add((EEnum) ec);
					}
				}				
			}
		}
		return enums;
	}	
	/**
	 * Return the metamodel family URIs including the input metamodel
	 * @param nsPrefix the nsPrefix of an already loaded metamodel
	 * @return a list of NS URIs contained in the family 
	 */
	public List<String> getMetamodelFamilyURIs(String nsPrefix) {
		if (metamodelFamily_.containsKey(nsPrefix)) {
			// The stored list itself is returned, so changes made by the caller alter the
			// registry's family.
			return metamodelFamily_.get(nsPrefix);
		}
		return new ArrayList<>();
	}
}
