/*
 * Shows a sequence of weather map images passed in the intent and lets the user step through them
 * by forecast hour with a seek bar, or play them as an animation. onCreate reads the Meteomap list
 * and derives the hour step and range from its "ora" values. It then downloads every image on a
 * background thread behind a non-cancelable progress dialog and shows the first one when done. The
 * seek bar position maps to an hour and to an index in the loaded image list through
 * onProgressChanged. The play button runs a second thread that advances the bar every half second.
 */
package com.calterel.android.windsea;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.calterel.android.windsea.data.Meteomap;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class WindSeaView extends SherlockActivity implements SeekBar.OnSeekBarChangeListener {
	private TextView hours;
	private SeekBar seek;
	private ImageView image;
	/**
	 * Holds one entry per map, in the same order as mappa; an entry is null when its download
	 * failed.
	 */
	private ArrayList<Drawable> immagini;
	private ArrayList<Meteomap> mappa;
	private Thread thread;
	/**
	 * Hour gap between consecutive maps, used to turn hours into seek bar steps and steps back
	 * into hours.
	 */
	private int scaler;
	private ProgressDialog dialog;
	private int min;
	private int max;
	/**
	 * True while the play thread steps the bar; the play button reads it to choose between
	 * starting and stopping.
	 */
	private boolean is_running;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.windsea);

		// creo il dialog e lo mostro
		dialog = new ProgressDialog(this);
		dialog.setMessage(getResources().getText(R.string.image_load));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.show();

		// prendo dall'intent l'oggetto mappa e il titolo
		mappa = (ArrayList<Meteomap>) getIntent().getSerializableExtra("mappa");
		String titleintent = getIntent().getStringExtra("title");

		// ImageView
		image = (ImageView) this.findViewById(R.id.Mappa);

		// calcolo il moltiplicatore per la barra
		scaler = calculateScaler();

		// SeekBar
		seek = (SeekBar) this.findViewById(R.id.seekBar);
		final ImageView bPlay = (ImageView) this.findViewById(R.id.PlayButton);
		// ottengo il massimo il minimo
		min = getMinValue();
		max = getMaxValue();

		// richiedo il lancio del caricamento delle immagini
		new Thread() {
			public void run() {
				try {
					loadImages();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						runOnUiThread(new Runnable() {
							public void run() {
								// nascondo il dialog
								if (dialog != null && dialog.isShowing()) {
									dialog.dismiss();
								}
								seek.setProgress(0);
								image.setImageDrawable(immagini.get(0));
							}
						});
					} catch (IllegalArgumentException e) {
					}
				}
			}
		}.start();

		// Titolo
		TextView title = (TextView) this.findViewById(R.id.Title);
		title.setText(titleintent);

		// Ore
		hours = (TextView) this.findViewById(R.id.MapHours);
		// Starts with the first map's hour text; later updates come from onProgressChanged.
		hours.setText(mappa.get(0).getValori().get("ora") + "H");

		bPlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (is_running) {
					// stop
					thread.interrupt();
					seek.setEnabled(true);
					bPlay.setImageResource(R.drawable.play);
					is_running = false;
				} else {
					thread = new Thread() {
						public void run() {
							try {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										seek.setEnabled(false);
										bPlay.setImageResource(R.drawable.pause);
									}

								});
								// faccio partire l'animazione
								int reduced_max = max / scaler;
								int reduced_min = min / scaler;

								is_running = true;
								for (int i = reduced_min; i < reduced_max + 1; i++) {
									seek.setProgress(i);
									sleep(500);
								}
								is_running = false;
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										seek.setEnabled(true);
										bPlay.setImageResource(R.drawable.play);
									}
								});
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						};
					};
					// start
					thread.start();
				}
			}

		});

		// specifico il max alla seekbar
		seek.setMax(max / scaler);
		// Imposto il listener
		seek.setOnSeekBarChangeListener(this);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		dialog = new ProgressDialog(this);
		dialog.setMessage(getResources().getText(R.string.image_load));
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		return dialog;
	}

	/**
	 * Downloads one image; on a bad URL or an I/O error it returns null, and on running out of
	 * memory it shows a toast and closes the activity, still returning null.
	 */
	private Drawable ImageOperations(String url) {
		Drawable drawable = null;
		try {
			InputStream is = (InputStream) this.fetch(url);
			drawable = Drawable.createFromStream(is, "src");
			is.close();
		} catch (MalformedURLException e) {
		} catch (IOException e) {
		} catch (OutOfMemoryError e) {
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(WindSeaView.this, "Out of memory!", Toast.LENGTH_LONG).show();
				}
			});
			finish();
		}
		return drawable;
	}

	private Object fetch(String address) throws MalformedURLException, IOException {
		URL url = new URL(address);
		// The caller casts the returned content to an InputStream.
		return url.getContent();
	}

	private int getMinValue() {
		return Integer.valueOf(mappa.get(0).getValori().get("ora"));
	}

	private int getMaxValue() {
		return Integer.valueOf(mappa.get(mappa.size() - 1).getValori().get("ora"));
	}

	private void loadImages() {
		// inizializzo l'arrayList
		immagini = new ArrayList<Drawable>();

		for (int i = 0; i < mappa.size(); i++) {
			// preparo le immagini
			immagini.add(ImageOperations(mappa.get(i).getValori().get("url")));

			// The first image is shown as soon as it arrives, before the rest are downloaded.
			if (i == 0) {
				runOnUiThread(new Runnable() {
					public void run() {
						// visualizzo la prima immagine
						image.setImageDrawable(immagini.get(0));
					}
				});
			}
		}
	}

	@Override
	public void onProgressChanged(
			SeekBar seekBar, 
			int progress, 
			boolean fromUser) {
		// Example: with hours 6 to 72 and scaler 3, reduced_min is 2; progress 0 or 1 is lifted to
		// 2, which shows image 0 and "6H", while progress 5 shows image 3 and "15H".
		int reduced_min = min / scaler;

		if(progress<reduced_min){
			progress = reduced_min;
		}
		// ottengo la posizione dell'immagine da mostrare
		image.setImageDrawable(immagini.get(progress - reduced_min));
		hours.setText(String.valueOf(progress * scaler) + "H");
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	private int calculateScaler(){
		int ora1 = Integer.valueOf(mappa.get(0).getValori().get("ora"));
		int ora2 = Integer.valueOf(mappa.get(1).getValori().get("ora"));
		return ora2-ora1;
	}

	@Override
	protected void onDestroy() {
		// Drops the images to free memory. They are loaded only in onCreate, so they stay while
		// the screen is only paused.
		immagini = null;
		System.gc();
		super.onDestroy();
	}

	/*
	 * Banner Context Class
	 */

	class AdjsInterface{
		/**
		 * Requests a banner ad only when the given HTML contains the "#noadv#" marker; the view
		 * work is posted to the UI thread.
		 */
		public void showHTML(final String html) {
			runOnUiThread(new Runnable() {
				public void run() {
					if(html.contains("#noadv#")){
						AdView adView = (AdView)findViewById(R.id.adView);
						AdRequest adRequest = new AdRequest();
						adView.loadAd(adRequest);
					}

				}
			});
		}
	}
}
