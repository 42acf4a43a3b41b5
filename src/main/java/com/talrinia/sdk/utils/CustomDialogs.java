/*
 * Builds and shows modal dialogs for the SDK's activities. createAskCodeDialog collects a video
 * code, requires at least two characters that pass isAlphaNumeric, and passes the code with a
 * stored permalink to AsynkTasksManager task 17, along with the TextView to update.
 * createDialogChooseAction picks a layout and button labels from an action number. Its handlers
 * launch media intents, open a follow-up dialog with another action number, or write flags to
 * SharedPreferences, and closing it makes an activity whose class name contains "Camera" scan
 * again unless the action is 2. updateImagePath stores the current emotion's local image path
 * under "pic_file_url".
 */
package com.talrinia.sdk.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talrinia.sdk.EmotionsARCamera;
import com.talrinia.sdk.R;
import com.talrinia.sdk.models.EmotionLocal;

public class CustomDialogs {

	/**
	 * hintMode 1 replaces the input hint with the add_code string; any other value keeps the
	 * layout's hint. textViewCode may be null, as when reached from action 7.
	 */
	public static void createAskCodeDialog(final Activity activity, int hintMode, final TextView textViewCode) {
		final SharedPreferences pref = EmotionsARCamera.getSharedPreferences(activity);

		final Dialog dialog = new Dialog(activity, R.style.FullHeightDialog);
		dialog.setContentView(R.layout.custom_dialog_addcode);
		// Touching outside does not close it; only the buttons or the back key do.
		dialog.setCanceledOnTouchOutside(false);
		
		final EditText editTextCode = (EditText) dialog.findViewById(R.id.editTextCode);
		
		if(hintMode==1) {
			editTextCode.setHint(activity.getResources().getString(R.string.add_code));
		}
		
		Button dialogButtonCancel = (Button) dialog.findViewById(R.id.dialogButtonCancel);
		Button dialogButtonOk = (Button) dialog.findViewById(R.id.dialogButtonOK);
		
		dialogButtonOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String code = editTextCode.getText().toString();
				// Length is checked first, so a one-character code such as "a" is rejected without
				// calling isAlphaNumeric; "ab" goes on to that check.
				if (code.length() >= 2 && UtilMethods.isAlphaNumeric(code)) {
					// Permalink of the video being edited, read from a preference written
					// elsewhere; defaults to empty.
					String permalink = pref.getString("edit_code_vid_perma", "");
					
					AsynkTasksManager asyncManager = new AsynkTasksManager(activity, 17);
					asyncManager.setPermalink(permalink);
					asyncManager.setVideoCode(code);
					asyncManager.setTextViewCode(textViewCode);
					asyncManager.execute();
					
					// Dismissed right after starting the task; the task does not wait on the
					// dialog.
					dialog.dismiss();
					
				} else {
					EmotionsARCamera.showCustomToast("Only letters and numbers allowed and at least it must be 2 chars.", activity);
				}

			}
		});

		dialogButtonCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface arg0) {
				String permalink = pref.getString("edit_code_vid_perma", "");
				if(!permalink.equals("")) {
				}
			}
		});

		dialog.show();

	}
	
	/**
	 * Action numbers: 1 sign up/log in/recover, 2 add content or code, 3 record or pick a video, 4
	 * gallery photo or camera, 5 and 6 the same buttons as 3 with an info layout, 7 change video
	 * or code. Any other number leaves the labels unset.
	 */
	public static void createDialogChooseAction(final Activity activity, final SharedPreferences pref, final int action) {
        
        final Dialog dialog = new Dialog(activity, R.style.FullHeightDialog);
        dialog.setCanceledOnTouchOutside(false);
        
        // Only actions 4, 5 and 6 use the layout with the tip text; the other layout's info view
        // is touched only by those actions.
        if(action==4 || action==5 || action==6)
            dialog.setContentView(R.layout.custom_dialog_select_way_with_info);
        else
            dialog.setContentView(R.layout.custom_dialog_choose_way);
        
        Button action1 = (Button) dialog.findViewById(R.id.custom_dialog_action1);
        Button action2 = (Button) dialog.findViewById(R.id.custom_dialog_action2);
        Button action3 = (Button) dialog.findViewById(R.id.custom_dialog_action3);
        TextView info = (TextView)dialog.findViewById(R.id.tip_dialog);
        
        // The font is loaded from the app assets on every call.
        Typeface proxima = Typeface.createFromAsset(activity.getAssets(), "proxima.otf");
        action2.setTypeface(proxima);
        action1.setTypeface(proxima);
        if(action == 4)
            info.setTypeface(proxima);
      
        switch (action) {
        
            case 1: //sign up, log in or recover password
                
                action1.setText(activity.getResources().getString(R.string.signup));
                action2.setText(activity.getResources().getString(R.string.login));
                action3.setText(activity.getResources().getString(R.string.forgot_your_password));
                break;
                
            case 2: //add content or add code
                action1.setText(activity.getResources().getString(R.string.add_content));
                action2.setText(activity.getResources().getString(R.string.add_code));
                break;
                
            // Case 6 clears the info text and falls through to 5 and 3. Both 5 and 6 therefore get
            // the video labels, and the check under case 5 keeps action 6 from clearing the text
            // twice.
            case 6:
            	info.setText("");
                
            case 5:
            	
            	if(action == 5)
            		info.setText("");
            	
            case 3: //record a new video or pick one from the gallery
            	
                action1.setText(activity.getResources().getString(R.string.record_new_video));
                action2.setText(activity.getResources().getString(R.string.choose_video_gallery));
                break;
                
            case 4:
                action1.setText(activity.getResources().getString(R.string.choose_photo_gallery));
                action2.setText(activity.getResources().getString(R.string.take_a_picture));
                info.setText("");
                break;
                
            case 7:
                action1.setText(activity.getResources().getString(R.string.change_video));
                action2.setText(activity.getResources().getString(R.string.change_code));
                break;
    
            default:
                break;
        }
        
        action1.setOnClickListener(new View.OnClickListener() {

			@Override
            public void onClick(View v) {
               
                switch (action) {
                    
                    case 4://change photo from gallery  
                        UtilMethods.createIntentForResult(activity, EmotionsARCamera.IMAGE_PICK_REQUEST_CODE);
                        break;
                    
                    case 2://add content
                        
                        if(pref.getBoolean("loggedIn", false)) {
                            // Content can be added only when logged in; otherwise the click just
                            // closes the dialog.
                            createDialogChooseAction(activity,pref,3);
                        }
                        
                        break;
                        
                        
                    case 6:
                    	// Action 6 records that the picture will come from a video, then falls
                    	// through so 5, 6 and 3 all start recording.
                    	pref.edit().putBoolean("picFromVid", true).commit(); // the picture is taken from a video
                        
                    case 5:
                        
                    case 3: //record a new video

                    	// Only for action 3 in a camera activity is the stored image path
                    	// refreshed before recording; updateImagePath casts the activity to
                    	// EmotionsARCamera.
                    	if(action==3 && activity.getLocalClassName().contains("Camera"))
                    		updateImagePath(activity);                    
                    
                    	UtilMethods.startRecordNewVideo(activity);
                        break;
                        
                    case 7: //Choose to change video
                        // Marks that existing media is being replaced, then reopens the chooser as
                        // action 3.
                        pref.edit().putBoolean("change_media", true).commit();
                        createDialogChooseAction(activity, pref, 3);
                        break;
                    default:
                        break;
                }
                
                // Every branch ends by dismissing, so the onDismiss scan runs even when a
                // follow-up dialog was just opened.
                dialog.dismiss();
            }
        });
        
        action2.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                switch (action) {
                    
                    case 2: //add code
                        
                        // Action 2 requires the activity to be an EmotionsARCamera; any other type
                        // fails this cast.
                        EmotionsARCamera currentActivity = (EmotionsARCamera)activity;
                        currentActivity.showInputDialog();
                        
                        break;
                        
                        
                    case 6:
                    	pref.edit().putBoolean("picFromVid", true).commit(); // the picture is taken from a video
                        
                    case 5:
                        
                    case 3: //pick a video from the gallery

                    	if(action==3 && activity.getLocalClassName().contains("Camera"))
                    		updateImagePath(activity);
                    	
                    	UtilMethods.startIntentPickFile(activity);
                        break;
                        
                    case 4: //take a new picture
                    	UtilMethods.createIntentForResult(activity, EmotionsARCamera.IMAGE_CAPTURE_REQUEST_CODE);
                    	break;
                    case 7: //Choose to change code
                        
                        // Passes a null TextView and hint mode 1, so no on-screen code view is
                        // handed to the task.
                        createAskCodeDialog(activity, 1, null);
                        
                        break;
                    default:
                        break;
                }
                
                dialog.dismiss();
            }
        });
       
        // The third button appears only for action 1, or for action 4 when the collection is
        // locked. The null check covers a layout without that view.
        if(action3!=null && (action==1 || (action==4 && pref.getBoolean("locked_collection", false)))) {
        
        	if (action==4) { 
        		action3.setText(activity.getResources().getString(R.string.choose_a_frame_from_video)); 
			}
        	
        	action3.setTypeface(proxima);
        	
        	action3.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    
                	// For action 1 the third button only closes the dialog; for action 4 it
                	// reopens the chooser as action 6.
                	if (action==4) { 
                		createDialogChooseAction(activity, pref,6);
					}
                    dialog.dismiss();
                }
            });
        	
        	action3.setVisibility(View.VISIBLE);
           
        }
        
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
        	@Override
			public void onDismiss(DialogInterface arg0) {
				
        		//Only the camera activity scans again
				if(activity.getLocalClassName().contains("Camera")) {
					// Add-content/add-code dialogs do not restart scanning, since their buttons
					// may open another dialog or input.
					if(action!=2)
						((EmotionsARCamera)activity).scan();
				}
				
			}
		});
        
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface arg0) {
				
			}
		});
        
        // Shown only if not already showing.
        if( !dialog.isShowing()) { 
        	
        	dialog.show();
        }
	}


	/**
	 * The activity must be an EmotionsARCamera. The emotion is reloaded from the database by
	 * permalink, so the saved path is the stored one, not the in-memory object's.
	 */
	public static void updateImagePath(Activity activity) {
		EmotionLocal emotionLocal = ((EmotionsARCamera) activity).getCurrentEmotion();
			
		DbHandler dbHandler = new DbHandler(activity);
		emotionLocal = dbHandler.findEmotion(emotionLocal.getPermalink());
		SharedPreferences pref = EmotionsARCamera.getSharedPreferences(activity);
		// commit writes the preference synchronously, so the path is saved before recording
		// starts.
		pref.edit().putString("pic_file_url", emotionLocal.getImg_path_local()).commit();
	}


}
