package py.gov.ande.droid.app.ande.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import py.gov.ande.droid.app.ande.R;
import py.gov.ande.droid.app.ande.fragments.LecturaAportadaFragment;
import py.gov.ande.droid.app.ande.utils.JeDroid;

public class CamaraActivity extends Activity{

    /**
     * Worked out once, when the class loads, as the public Pictures directory plus "/ande".
     */
    public static final String DIRECTORIO_IMAGENES = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES) +"/ande";
    private static final String TAG = CamaraActivity.class.getSimpleName();
    private static final int Permission_Request = 211;

    public static ImageView mImage;
    public static File file;
    /**
     * Shared path of the current capture: set by crearArchivoImagen, read by onActivityResult, and
     * reset to "" whenever no usable image came back.
     */
    public static String nombreArchivoImagen = "";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camara);
        mImage = (ImageView) findViewById(R.id.camera_image);

        try {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            File file = crearArchivoImagen();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Uri uri = Uri.fromFile(file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // The request code is borrowed from LecturaAportadaFragment, and onActivityResult
            // matches on the same constant.
            startActivityForResult(intent, LecturaAportadaFragment.CAMERA_PIC_REQUEST);
        }catch (Exception e){
            // A failure here is only logged: the activity is not finished and stays on its layout.
            Log.d(TAG,"onCreate: "+e);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked; whether the camera wrote anything is judged from the file
        // length below.
        if (requestCode == LecturaAportadaFragment.CAMERA_PIC_REQUEST) {
            try {
                File imgFile = new File(nombreArchivoImagen);
                long lSize = imgFile.length();
                if (lSize > 0) {
                    Bitmap bitmapOrg = BitmapFactory.decodeFile(nombreArchivoImagen);

                    //******************** Calculo de tamaño de imagen.
                    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                    // With inJustDecodeBounds set, decodeFile only fills outWidth/outHeight and
                    // allocates no pixels; the flag is cleared before the second, full decode.
                    bmOptions.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(nombreArchivoImagen, bmOptions);
                    int photoWidth = bmOptions.outWidth;
                    int photoHeight = bmOptions.outHeight;
                    bmOptions.inJustDecodeBounds = false;
                    bmOptions.inPurgeable = true;
                    bitmapOrg = BitmapFactory.decodeFile(nombreArchivoImagen, bmOptions);
                    //****************************** ROTATE ***************************************
                    Matrix matrix = new Matrix();
                    try {

                        ExifInterface exifInterface = new ExifInterface(nombreArchivoImagen);
                        int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        // The EXIF orientation tag is turned into degrees and applied to the
                        // pixels. Bitmap.compress writes no EXIF, so the saved JPEG must already
                        // have the rotation applied.
                        int rotationAngle = JeDroid.exifToDegrees(orientation);
                        if (orientation != 0) {
                            matrix.preRotate(rotationAngle);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    Bitmap rotatedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, bitmapOrg.getWidth(), bitmapOrg.getHeight(), matrix, true);
                    // createBitmap can return the same instance when the matrix changes nothing,
                    // so the source is recycled only when a new bitmap was made.
                    if (rotatedBitmap != bitmapOrg) {
                        bitmapOrg.recycle();
                    }
                    //*******************************************************************************

                    //Multiplicador
                    double multiplicador;
                    // The multiplier comes from the longer side and is applied to both sides, so
                    // the aspect ratio is kept. For example, a 4000x3000 photo with a multiplier
                    // of 0.25 becomes 1000x750, with the (int) casts truncating.
                    if (rotatedBitmap.getWidth() > rotatedBitmap.getHeight()){
                        multiplicador = JeDroid.calcularMultiplicador(rotatedBitmap.getWidth());
                    }else {
                        multiplicador = JeDroid.calcularMultiplicador(rotatedBitmap.getHeight());
                    }
                    int newWidth = (int) (rotatedBitmap.getWidth() * multiplicador);
                    int newHeight = (int) (rotatedBitmap.getHeight() * multiplicador);
                    Bitmap bitmapAchicado = Bitmap.createScaledBitmap(rotatedBitmap, newWidth, newHeight, true);

                    //******************* Save in SD Card ********************************
                    imgFile.delete();
                    OutputStream outFile = null;
                    outFile = new FileOutputStream(nombreArchivoImagen);
                    bitmapAchicado.compress(Bitmap.CompressFormat.JPEG, 100, outFile);
                    outFile.close();
                    this.finish();
                } else {
                    // An empty file means no picture came back, so the shared path is cleared
                    // before closing.
                    nombreArchivoImagen = "";
                    this.finish();
                }
            }catch (Exception e){
                // Any failure in decoding, rotating, scaling or writing is treated like no
                // picture: the path is cleared and the activity closes.
                nombreArchivoImagen = "";
                this.finish();
            }
        }

    }

    /**
     * Uses the fixed name captura.jpg, so each capture replaces the previous one.
     */
    private File crearArchivoImagen() throws IOException
    {
        File imagen = null;
        imagen = new File(DIRECTORIO_IMAGENES,"captura.jpg");
        // mkdirs creates the folders up to and including this path. The exists/delete step then
        // removes whatever entry sits at the path, so createNewFile leaves a fresh empty file
        // there.
        imagen.mkdirs();
        if (imagen.exists())
            imagen.delete();

        imagen.createNewFile();
        // Must be set before the camera starts, because onActivityResult reads the capture back
        // through this static field.
        nombreArchivoImagen = imagen.getAbsolutePath();

        return imagen;
    }

}
