/*
 * Checks the metamodel registry against the example's files. Loading a metamodel must put its
 * prefix in the shared static prefix map and, with a flag, its package in the global package
 * registry; lookups must work by prefix or namespace URI; models must be loaded, created and
 * resolved; and metamodel families must follow references. Registry state is static and shared, so
 * tests that add global entries remove them in finally blocks. Relative paths resolve against the
 * working directory, which must hold the example folder.
 */
package moment2.registry;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceFactoryImpl;
import org.eclipse.emf.ecore.xmi.XMIResource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests of the registry's jobs, on the example's files.
 */
class EmfMetamodelRegistryTest {

	/**
	 * Paths relative to the working directory; the family test shows the library metamodel refers
	 * to the base one.
	 */
	static final String BASE = "example/base.ecore", LIB = "example/library.ecore", MODEL = "example/library.xmi";
	static final String BASE_NS = "http://example.org/base", LIB_NS = "http://example.org/library";

	/**
	 * JUnit gives each test a fresh directory and deletes it afterwards, so copies and new models
	 * never touch the example files.
	 */
	@TempDir
	Path tmp_;

	/**
	 * Loads base before library, giving tests both the "base" and "lib" prefixes.
	 */
	private static EmfMetamodelRegistry loadedRegistry() {
		EmfMetamodelRegistry registry = new EmfMetamodelRegistry();
		registry.loadMetamodel(BASE);
		registry.loadMetamodel(LIB);
		return registry;
	}

	@Test
	void startMapsGlobalPackagesAndPrintsThem() {
		// Output is captured only around the constructor, since the registration message is
		// printed while the registry is built; the finally block restores System.out even if
		// construction throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			new EmfMetamodelRegistry();
		} finally {
			System.setOut(out);
		}
		// Ecore's own package is mapped under "ecore" with nothing loaded, so the constructor
		// fills the prefix map from the global registry.
		assertEquals(EcorePackage.eNS_URI, EmfMetamodelRegistry.getPrefixPackageRegistry().get("ecore"));
		assertTrue(printed.toString().contains("registering metamodel: " + EcorePackage.eNS_URI));
	}

	@Test
	void loadMetamodelRegistersPrefixAndKeepsFirstPackage() throws Exception {
		EmfMetamodelRegistry registry = new EmfMetamodelRegistry();
		registry.loadMetamodel(BASE);
		EPackage first = registry.getEPackage("base");
		assertEquals(BASE_NS, first.getNsURI());
		// The copy has the same prefix and namespace URI, so loading it again must leave the first
		// package under "base".
		Path copy = Files.copy(Paths.get(BASE), tmp_.resolve("base.ecore"));
		registry.loadMetamodel(copy.toString());
		assertSame(first, registry.getEPackage("base"));
	}

	@Test
	void standaloneLoadRegistersInGlobalRegistry() throws Exception {
		// Replacing every "base" with "alone" gives a prefix and namespace URI no other test uses.
		Path alone = Files.writeString(tmp_.resolve("alone.ecore"), Files.readString(Paths.get(BASE)).replace("base", "alone"));
		EPackage pk = (EPackage) new EmfMetamodelRegistry().loadMetamodel(alone.toString(), true).getContents().get(0);
		try {
			// With the flag true, the loaded package is found in the global EPackage.Registry
			// under its namespace URI.
			assertSame(pk, EPackage.Registry.INSTANCE.getEPackage(pk.getNsURI()));
			// Dropping the prefix entry and building a new registry shows the constructor rebuilds
			// the mapping from the global registry.
			EmfMetamodelRegistry.getPrefixPackageRegistry().remove("alone");
			assertSame(pk, new EmfMetamodelRegistry().getEPackage("alone"));
		} finally {
			// The global registry outlives this test, so the entry is removed even when an
			// assertion fails.
			EPackage.Registry.INSTANCE.remove(pk.getNsURI());
		}
	}

	@Test
	void looksPackagesUpByPrefixAndNsUri() {
		EmfMetamodelRegistry registry = loadedRegistry();
		EPackage pk = registry.getEPackage("base");
		// getEPackage accepts a prefix or a namespace URI and returns null when neither matches,
		// while getEPackageByNsPrefix returns an empty list instead.
		assertSame(pk, registry.getEPackage(BASE_NS));
		assertNull(registry.getEPackage("none"));
		assertEquals(List.of(pk), registry.getEPackageByNsPrefix("base"));
		assertTrue(registry.getEPackageByNsPrefix("none").isEmpty());
		assertEquals(BASE_NS, EmfMetamodelRegistry.getPrefixPackageRegistry().get("base"));
		MetamodelQuery query = new MetamodelQuery(registry);
		assertTrue(query.registeredNsPrefix("base"));
		assertFalse(query.registeredNsPrefix("none"));
	}

	@Test
	void refreshMapsPackageAddedToGlobalRegistry() {
		EmfMetamodelRegistry registry = new EmfMetamodelRegistry();
		EPackage pk = EcoreFactory.eINSTANCE.createEPackage();
		pk.setNsPrefix("late");
		pk.setNsURI("http://example.org/late");
		// The package reaches the global registry after this registry was built, so the first
		// lookup misses until refreshRegistry scans again.
		EPackage.Registry.INSTANCE.put(pk.getNsURI(), pk);
		try {
			assertNull(registry.getEPackage("late"));
			registry.refreshRegistry();
			assertSame(pk, registry.getEPackage("late"));
		} finally {
			EPackage.Registry.INSTANCE.remove(pk.getNsURI());
		}
	}

	@Test
	void registeredFactoryServesItsExtension() {
		EmfMetamodelRegistry registry = new EmfMetamodelRegistry();
		// The factory is keyed by the extension "plain" and makes a non-XMI resource; ".xmi" paths
		// still get an XMI resource.
		registry.registerFactory("plain", new ResourceFactoryImpl());
		assertFalse(registry.createModel(tmp_.resolve("m.plain").toString()) instanceof XMIResource);
		assertTrue(registry.createModel(tmp_.resolve("m.xmi").toString()) instanceof XMIResource);
	}

	@Test
	void loadModelKeepsItOnlyWhenPersistent() {
		EmfMetamodelRegistry registry = loadedRegistry();
		// A non-persistent load returns the resource with its one root but leaves it out of the
		// shared resourceSet.
		Resource dropped = registry.loadModel(MODEL, false);
		assertEquals(1, dropped.getContents().size());
		assertFalse(EmfMetamodelRegistry.resourceSet.getResources().contains(dropped));
		Resource kept = registry.loadModel(MODEL, true);
		assertTrue(EmfMetamodelRegistry.resourceSet.getResources().contains(kept));
		// The second contained object of the root is the book that the fragment "//@books.1" names
		// in another test; its genre is read as an enum literal.
		EObject book = kept.getContents().get(0).eContents().get(1);
		assertEquals("SCIENCE", ((EEnumLiteral) book.eGet(book.eClass().getEStructuralFeature("genre"))).getName());
	}

	@Test
	void createModelGivesSameResourceEmptied() throws Exception {
		EmfMetamodelRegistry registry = new EmfMetamodelRegistry();
		String path = tmp_.resolve("new.xmi").toString();
		// Asking again for an existing URI, as a URI or as a path string, returns the same
		// resource with its contents cleared.
		Resource r = registry.createModel(path);
		r.getContents().add(EcoreFactory.eINSTANCE.createEPackage());
		assertSame(r, registry.createModel(r.getURI()));
		assertTrue(r.getContents().isEmpty());
		r.getContents().add(EcoreFactory.eINSTANCE.createEPackage());
		assertSame(r, registry.createModel(path));
		assertTrue(r.getContents().isEmpty());
		// Null means default save options; the file exists only after this call.
		r.save(null);
		assertTrue(Files.exists(tmp_.resolve("new.xmi")));
	}

	@Test
	void createModelFromBareFileNameResolvesAgainstWorkingDirectory() {
		// A bare name is made absolute against the working directory; nothing is written to disk.
		assertEquals(URI.createFileURI(new File("out.xmi").getAbsolutePath()),
				new EmfMetamodelRegistry().createModel("out.xmi").getURI());
	}

	@Test
	void getEObjectResolvesFragmentAndThrowsOnLoadFailure() throws Exception {
		EmfMetamodelRegistry registry = loadedRegistry();
		// The file is loaded by its absolute URI, and "//@books.1" selects the second element of
		// the root's books feature.
		EObject book = registry.getEObject(URI.createFileURI(new File(MODEL).getAbsolutePath()).appendFragment("//@books.1"));
		assertEquals("Cosmos", book.eGet(book.eClass().getEStructuralFeature("name")));
		// When the file is missing, the load fails and getEObject throws instead of returning
		// null.
		assertThrows(Exception.class, () -> registry.getEObject(URI.createFileURI(tmp_.resolve("missing.xmi").toString()).appendFragment("/")));
	}

	@Test
	void familyFollowsReferencedMetamodels() throws Exception {
		// The space in the directory name checks that location URIs keep the raw path after
		// "file:".
		Path dir = Files.createDirectory(tmp_.resolve("a b"));
		Files.copy(Paths.get(BASE), dir.resolve("base.ecore"));
		Path lib = Files.copy(Paths.get(LIB), dir.resolve("library.ecore"));
		URI libUri = URI.createFileURI(lib.toString());
		// The library comes first, then the base it refers to; namespace URIs follow the same
		// order.
		assertEquals(List.of("file:" + lib, "file:" + dir.resolve("base.ecore")),
				MetamodelFamily.getMetamodelFamilyLocationURIs(libUri));
		assertEquals(List.of(LIB_NS, BASE_NS), MetamodelFamily.getMetamodelFamilyNsURIs(libUri));

		EmfMetamodelRegistry registry = loadedRegistry();
		// Classes come in family order: the library's own classes, then NamedElement from base.
		assertEquals(List.of(LIB_NS, BASE_NS), registry.getMetamodelFamilyURIs("lib"));
		assertEquals(List.of("Library", "Book", "NamedElement"),
				registry.getAllEClassesFromFamily("lib").stream().map(EClass::getName).toList());
		assertEquals(List.of("Genre"), registry.getAllEEnumsFromFamily("lib").stream().map(EEnum::getName).toList());

		// Both copies get new namespace URIs and the "lib" prefix becomes "other", so they don't
		// clash with the metamodels already loaded.
		Path other = Files.createDirectory(tmp_.resolve("other"));
		for (String name : List.of("base.ecore", "library.ecore")) {
			Files.writeString(other.resolve(name), Files.readString(Paths.get("example", name))
					.replace("example.org/", "example.org/other/").replace("\"lib\"", "\"other\""));
		}
		registry.loadMetamodel(other.resolve("library.ecore").toString());
		// In the renamed family, only Library and Book are found and no enums.
		assertEquals(List.of("Library", "Book"), registry.getAllEClassesFromFamily("other").stream().map(EClass::getName).toList());
		assertTrue(registry.getAllEEnumsFromFamily("other").isEmpty());
		assertNull(new MetamodelQuery(registry).getEClass("other", "None"));
	}

	@Test
	void queryFindsClassesInPackageThenFamilyAndInheritedFeatures() throws Exception {
		EmfMetamodelRegistry registry = loadedRegistry();
		MetamodelQuery query = new MetamodelQuery(registry);
		// getEClass searches the prefix's own package first, then its family, so NamedElement from
		// base is found through "lib".
		assertSame(registry.getEPackage("lib").getEClassifier("Book"), query.getEClass("lib", "Book"));
		assertSame(registry.getEPackage("base").getEClassifier("NamedElement"), query.getEClass("lib", "NamedElement"));
		assertNull(query.getEClass("lib", "None"));
		assertEquals("name", query.getEStructuralFeature("lib", "Book", "name").getName());
		// A feature lookup returns null when either the prefix or the class is unknown, rather
		// than throwing.
		assertNull(query.getEStructuralFeature("none", "Book", "name"));
		assertNull(query.getEStructuralFeature("lib", "None", "name"));
	}
}
