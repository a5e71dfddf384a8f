/*
 * Checks the GalreTo command-line entry point end to end. One test trains an
 * AdvancedThresholdSelector over Logistic on the screening data and serializes it into a temporary
 * folder. It then runs main with the model, feature and output paths, and compares the written
 * file line by line with the labels the same in-memory model predicts. The other test passes too
 * few arguments and expects only a usage message, with nothing written.
 */
package galreto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.classifiers.Classifier;
import weka.core.Instances;
import weka.core.SerializationHelper;

public class GalreToTest {

    /**
     * The path is relative to the galreto module directory, so the tests must run with that as the
     * working directory.
     */
    private static final String DATA = "../weka/src/test/resources/screening.arff";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writesOneLabelPerInstance() throws Exception {
        Instances data = new Instances( new FileReader( DATA ) );
        data.setClassIndex( data.numAttributes() - 1 );
        Classifier model = Classifier.forName( "weka.classifiers.meta.AdvancedThresholdSelector",
                new String[] { "-M", "GEOMETRIC_MEAN", "-E", "2", "-W", "weka.classifiers.functions.Logistic" } );
        model.buildClassifier( data );
        File modelFile = folder.newFile( "selector.model" );
        SerializationHelper.write( modelFile.getPath(), model );

        File out = new File( folder.getRoot(), "labels.txt" );
        GalreTo.main( new String[] { modelFile.getPath(), DATA, out.getPath() } );

        String[] expected = new String[ data.numInstances() ];
        for( int i = 0 ; i < expected.length ; i++ ) {
            // Each expected line is the class value name at the predicted index, in instance
            // order, so the output must hold exactly one label per instance and nothing else.
            expected[ i ] = data.classAttribute().value( (int) model.classifyInstance( data.instance( i ) ) );
        }
        assertArrayEquals( expected, Files.readAllLines( out.toPath() ).toArray() );
    }

    @Test
    public void printsUsageWithFewerThanThreeArguments() throws Exception {
        File out = new File( folder.getRoot(), "labels.txt" );
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut( new PrintStream( printed ) );
        try {
            GalreTo.main( new String[] { "selector.model", out.getPath() } );
        } finally {
            // System.out is restored in finally so that a throwing main does not leave it
            // redirected for later tests.
            System.setOut( stdout );
        }
        assertEquals( "Parameters modelPath, featuresPath and outputPath must be specified!\n", printed.toString() );
        // An empty temporary folder shows that main returned before creating the output file.
        assertTrue( folder.getRoot().list().length == 0 );
    }
}
