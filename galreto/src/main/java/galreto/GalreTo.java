/*
 * Loads a serialized Weka classifier and an ARFF dataset, predicts a class for each instance, and
 * writes the predicted class labels to a text file, one per line in dataset order. The arguments
 * are the model path, the dataset path and the output path, in that order, and any extra arguments
 * are ignored. Any exception prints a stack trace and ends the process with status 1.
 */
package galreto;

import java.io.File;
import java.io.FileOutputStream;

import weka.classifiers.Evaluation;
import weka.classifiers.misc.SerializedClassifier;
import weka.core.Attribute;
import weka.core.Instances;
import weka.core.converters.ArffLoader;

public class GalreTo {
    
    public static void main( String[] args ) {
        try {
        
            // With fewer than three arguments only this message is printed, and main returns
            // normally with exit status 0.
            if( args.length < 3 ) {
                System.out.print( "Parameters modelPath, featuresPath and outputPath must be specified!\n" );
            } else {
                String modelPath = args[ 0 ];
                String dataPath =  args[ 1 ];
                String outPath = args[ 2 ];
                
                //imprime endereço do arquivos de entrada dos parâmetros
                System.out.print( "Loading model " + modelPath + "..." );
                File modelFile = new File( modelPath );
                SerializedClassifier classifier = new SerializedClassifier();
                classifier.setModelFile( modelFile );
                System.out.print( "OK!\n" );
                
                System.out.print( "Loading dataset " + dataPath + "..." );
                //carrega dados
                ArffLoader loader = new ArffLoader();
                loader.setFile( new File(dataPath) );
                Instances dataset = loader.getDataSet();
                // The last attribute is taken as the class, so the dataset's class column must
                // come last; Evaluation and classAttribute below both depend on this index.
                dataset.setClassIndex( dataset.numAttributes() - 1 );
                System.out.print( "OK!\n" );
                
                System.out.print( "Classifying " + dataset.numInstances() + " instances..." );
                //classifica
                Evaluation evaluation = new Evaluation( dataset );
                // evaluateModel returns one predicted value per instance, in dataset order; for a
                // nominal class each value is the index of a label.
                double [] predictions = evaluation.evaluateModel( classifier, dataset );
                System.out.print( "OK!\n" );
                
                System.out.print( "Storing results in " + outPath + "..." );
                try( FileOutputStream fos = new FileOutputStream( outPath ) ) {
                
                    StringBuilder sb = new StringBuilder();
                    Attribute attr = dataset.classAttribute();
                    for( int i = 0 ; i < predictions.length ; i++ ) {
                        // The cast turns the label index back into its nominal name: with labels
                        // {yes,no}, a prediction of 1.0 becomes "no".
                        sb.append( attr.value( (int) predictions[ i ] ) );
                        sb.append( "\n" );
                    }
                
                    // getBytes uses the platform default charset.
                    fos.write( sb.toString().getBytes() );
                }
                System.out.print( "OK!\n" );
            }
        } catch(Exception e) {
            e.printStackTrace();
            System.exit( 1 );
        }
    }
}
