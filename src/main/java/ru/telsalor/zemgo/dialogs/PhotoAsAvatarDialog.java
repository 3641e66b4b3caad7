/*
 * Shows a photo-actions menu for a PhotoActivity. For the user's own photo it offers set as
 * avatar, share and delete; for someone else's photo it offers only a complaint. Cancel appears in
 * both cases. Each click calls the matching method on the host activity and then closes the
 * dialog. The own-photo flag is stored in the arguments and read back when the view is built.
 */
package ru.telsalor.zemgo.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.tabs.photo.PhotoActivity;

public class PhotoAsAvatarDialog extends DialogFragment implements View.OnClickListener{
	private PhotoActivity act;
    private boolean isMe = false;
	public PhotoAsAvatarDialog() {}
    public PhotoAsAvatarDialog(Context context, boolean isMe){
		// The context must be a PhotoActivity, or this cast throws.
		act = (PhotoActivity) context;
        this.isMe = isMe;
		Bundle b = new Bundle();
		b.putBoolean("isMe", isMe);
		setArguments(b);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A dialog re-made by the system takes its activity and flag from there and its arguments.
		act = (PhotoActivity) getActivity();
		// The argument value replaces whatever the constructor set, so both creation paths end
		// with the same flag.
		isMe = getArguments().getBoolean("isMe");
		getDialog().setTitle("Действия с фото");
		View view = inflater.inflate(R.layout.photo_as_avatar_screen, null);
        // For an own photo, complaint is hidden; otherwise the three own-photo actions and the
        // separators line1 and line2 are hidden.
        if ( isMe) {
            view.findViewById(R.id.photoAsAvatar).setOnClickListener(this);
            view.findViewById(R.id.photoShare).setOnClickListener(this);
            view.findViewById(R.id.photoDelete).setOnClickListener(this);
            view.findViewById(R.id.cancel).setOnClickListener(this);
            view.findViewById(R.id.complain_user_photo).setVisibility(View.GONE);

        } else {
            view.findViewById(R.id.complain_user_photo).setOnClickListener(this);
            view.findViewById(R.id.cancel).setOnClickListener(this);
            view.findViewById(R.id.line1).setVisibility(View.GONE);
            view.findViewById(R.id.line2).setVisibility(View.GONE);
            view.findViewById(R.id.photoAsAvatar).setVisibility(View.GONE);
            view.findViewById(R.id.photoShare).setVisibility(View.GONE);
            view.findViewById(R.id.photoDelete).setVisibility(View.GONE);

        }


		return view;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.photoAsAvatar:
				act.setPhotoAsAvatar();
				break;
			case R.id.photoShare:
				act.sharePhoto();
				break;
			case R.id.photoDelete:
				act.deletePhoto();
				break;
            case R.id.complain_user_photo:
                act.complainUserPhoto();
				break;
		}
		// Runs after every click, including cancel, which has no case of its own.
		dismiss();
	}
}
