package moment2.registry;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;

/**
 * MetamodelFamily class.
 */
public class MetamodelFamily {
	
	/**
	 * Returns the metamodel family: a list of strings which are the decoded location URIs of the
	 * 	resources loaded with the metamodel (just like in ePackage.eResource().getURI())
	 * @param metamodelLocationURI the metamodel URI 
	 * @return decoded location URIs of the resources in the family
	 **/
	public static List<String> getMetamodelFamilyLocationURIs(URI metamodelLocationURI) {
		// A fresh resource set keeps this load independent of the registry's own resources.
		ResourceSet rs = new ResourceSetImpl();
		rs.getResourceFactoryRegistry().getExtensionToFactoryMap()
			.put("*", new XMIResourceFactoryImpl());
		rs.getResource(metamodelLocationURI, true);
		// Resolving all proxies pulls in every metamodel the input references; the input resource
		// is added first.
		EcoreUtil.resolveAll(rs);
		ArrayList<String> uris =new ArrayList<>();
		for(Resource r:rs.getResources()) {
	    	// Decoding turns escapes back into characters, e.g. "file:/a%20b/x.ecore" becomes
	    	// "file:/a b/x.ecore".
	    	uris.add(URI.decode(r.getURI().toString()));
	    }
		return uris;
	}
	
	/**
	 * Returns the metamodel family as the NS URIs of the first EPackage of each resource
	 * 	loaded with the metamodel
	 * @param metamodelLocationURI the metamodel URI 
	 * @return NS URIs of the packages in the family 
	 **/
	public static List<String> getMetamodelFamilyNsURIs(URI metamodelLocationURI) {
		ResourceSet rs = new ResourceSetImpl();
		rs.getResourceFactoryRegistry().getExtensionToFactoryMap()
			.put("*", new XMIResourceFactoryImpl());
		rs.getResource(metamodelLocationURI, true);
		EcoreUtil.resolveAll(rs);
		ArrayList<String> uris =new ArrayList<>();
		for(Resource r:rs.getResources()) {
	    	// Empty resources are skipped, and only the first root of each resource counts; that
	    	// root must be an EPackage.
	    	if (r.getContents().size() >0) {
	    		uris.add(((EPackage) r.getContents().get(0)).getNsURI());
	    	}
	    }
		return uris;
	}
}
