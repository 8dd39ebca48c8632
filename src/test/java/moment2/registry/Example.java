/*
 * Runs the registry from the command line: every argument but the last is loaded as a metamodel,
 * and each package's family, classes and enums are printed. The first class of the last package,
 * and its first feature, are then looked up through MetamodelQuery. The last argument is loaded as
 * a persistent model, its roots' attributes are printed, its first root is resolved again by URI,
 * and a copy is saved beside it.
 */
package moment2.registry;

import java.io.File;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Example of a caller: loads metamodels and a model, queries them and saves a copy of the model.
 * Arguments: the metamodel files, in order, then the model file.
 */
public class Example {

	/**
	 * Runs the example.
	 * @param args metamodel files, then the model file
	 * @throws Exception when the model cannot be saved
	 */
	public static void main(String[] args) throws Exception {
		EmfMetamodelRegistry registry = new EmfMetamodelRegistry();
		MetamodelQuery query = new MetamodelQuery(registry);
		EPackage last = null;
		// Stops before the final argument, which is the model file.
		for (int i = 0; i < args.length - 1; i++) {
			for (EObject obj : registry.loadMetamodel(args[i]).getContents()) {
				last = (EPackage) obj;
				String prefix = last.getNsPrefix();
				System.out.println(prefix + " family: " + registry.getMetamodelFamilyURIs(prefix));
				System.out.println(prefix + " classes: " + registry.getAllEClassesFromFamily(prefix).stream().map(EClass::getName).toList());
				System.out.println(prefix + " enums: " + registry.getAllEEnumsFromFamily(prefix).stream().map(EEnum::getName).toList());
			}
		}
		// Needs at least one metamodel argument; with only the model given, last is still null
		// here.
		EClass cls = (EClass) last.getEClassifiers().get(0);
		// getEAllStructuralFeatures includes inherited features, so a class whose features all
		// come from supertypes still gives a name.
		String feature = cls.getEAllStructuralFeatures().get(0).getName();
		System.out.println("class " + query.getEClass(last.getNsPrefix(), cls.getName()).getName()
				+ ", feature " + query.getEStructuralFeature(last.getNsPrefix(), cls.getName(), feature).getName());

		// True keeps the model in the registry's shared resource set, as the tests check.
		Resource model = registry.loadModel(args[args.length - 1], true);
		for (EObject root : model.getContents()) {
			System.out.print(root.eClass().getName());
			for (EAttribute a : root.eClass().getEAllAttributes()) {
				System.out.print(" " + a.getName() + "=" + root.eGet(a));
			}
			System.out.println();
		}
		// EcoreUtil.getURI gives the resource URI plus the root's fragment, so resolving it should
		// find the same root.
		System.out.println("resolved: " + registry.getEObject(EcoreUtil.getURI(model.getContents().get(0))).eClass().getName());

		File modelFile = new File(args[args.length - 1]);
		// For a bare file name getParentFile is null, and File then keeps just the "out-" name,
		// which createModel resolves against the working directory.
		Resource copy = registry.createModel(new File(modelFile.getParentFile(), "out-" + modelFile.getName()).getPath());
		// copyAll duplicates the roots; adding the originals would move them out of the loaded
		// model.
		copy.getContents().addAll(EcoreUtil.copyAll(model.getContents()));
		copy.save(null);
		System.out.println("saved: " + copy.getURI());
	}
}
