/*
 * Shows one instruction string, given by resource ID, in a TextView inflated from a fixed layout.
 * newInstance validates the ID and stores it in the arguments. onCreate reads it from the
 * arguments on first creation or from the saved state later, and onCreateView sets it on the view.
 */
package com.valrenex.tokknox.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrenex.tokknox.R;

/**
 * A simple Fragment which shows instructions.
 * 
 *
 */
public class InstructionFragment extends Fragment {
    
    private static final String ARGS_KEY_INSTRUCTION = "InstructionFrag.instr";
    
    /**
     * -1 means no instruction, and any value of zero or below leaves the layout's own text in
     * place.
     */
    private int instructionResId = -1;
    
    /**
     * Prepares an instance.
     * 
     * @param instructionResId  The resource ID of instruction text.
     * 
     * @return  A Fragment instance to show.
     */
    public static InstructionFragment newInstance(int instructionResId) {
        
        // Valid resource IDs are positive, so zero or a negative value is rejected before any
        // bundle is built.
        if(instructionResId <= 0)
            throw new IllegalArgumentException("Instruction resource ID is invalid");
        
        Bundle args = new Bundle();
        args.putInt(ARGS_KEY_INSTRUCTION, instructionResId);
        
        InstructionFragment frag = new InstructionFragment();
        frag.setArguments(args);
        
        return frag;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if(savedInstanceState == null) {
            // If we're being created for the first time, get the info passed in the arguments.
            Bundle args = getArguments();
            if(args != null) {
                // A missing key yields the -1 default, so onCreateView skips setText.
                instructionResId = args.getInt(ARGS_KEY_INSTRUCTION, -1);
            }
        } else {
            instructionResId = savedInstanceState.getInt(ARGS_KEY_INSTRUCTION, -1);
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_instruction, container, /*attachToParent*/false);
        TextView instructionView = (TextView)layout.findViewById(R.id.instruction);
        if(instructionResId > 0)
            instructionView.setText(instructionResId);
        
        return layout;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Only a positive ID is saved. Otherwise the key is absent and restoring falls back to -1.
        if(instructionResId > 0)
            outState.putInt(ARGS_KEY_INSTRUCTION, instructionResId);
    }
}
