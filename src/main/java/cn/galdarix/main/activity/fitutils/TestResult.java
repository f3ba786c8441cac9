/*
 * Collects eight test scores for a student, one per row, and posts them to the server. Tapping a
 * row calls getData, which opens DialogUtils as an edit prompt with that row's title, a score hint
 * and a request code naming the row. onActivityResult writes the returned edit string into the
 * matching TextView. commit posts the current text of every TextView, together with the student's
 * sid, through commitvalue and at once opens SportsResult with the same student.
 */
package cn.galdarix.main.activity.fitutils;


import cn.galdarix.main.Constant;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.galdarix.main.R;
import cn.galdarix.main.activity.BaseActivity;
import cn.galdarix.main.domain.Student;
import cn.galdarix.main.task.HttpPostTask;
import cn.galdarix.main.utils.DialogUtils;
import cn.galdarix.main.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class TestResult extends BaseActivity {

    /**
     * One TextView per score; their current text, empty or not, is exactly what commitvalue sends.
     */
    private TextView heart_rate,unarmed,abdominal,push_up,suppleness,front,
            side,back;
    /**
     * The last value returned by the dialog; it only carries that value to a TextView.
     */
    private String report;
    private Student student;

    private ProgressDialog pd;
    /**
     * The request codes only pair each row with its TextView.
     */
    private static final int REQUEST_CODE_HEART_RATE = 1;
    private static final int REQUEST_CODE_UNARMED = 2;
    private static final int REQUEST_CODE_ABDOMINAL = 3;
    private static final int REQUEST_CODE_PUSH_UP = 4;
    private static final int REQUEST_CODE_SUPPLENESS = 5;
    private static final int REQUEST_CODE_FRONT = 6;
    private static final int REQUEST_CODE_SIDE = 7;
    private static final int REQUEST_CODE_BACK = 8;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_result);
        // The Student passed in by the caller; its sid is sent with the scores, and the object is
        // handed on to SportsResult.
        student = (Student) getIntent().getSerializableExtra("student");

        heart_rate = (TextView)findViewById(R.id.heart_rate);
        unarmed = (TextView)findViewById(R.id.unarmed);
        abdominal = (TextView)findViewById(R.id.abdominal);
        push_up = (TextView)findViewById(R.id.push_up);
        suppleness = (TextView)findViewById(R.id.suppleness);
        front = (TextView)findViewById(R.id.front);
        back = (TextView)findViewById(R.id.back);
        side = (TextView)findViewById(R.id.side);
    }

    /**
     * The eight cases differ only in request code and title; the type, number and hint extras are
     * the same for every row.
     */
    public void getData(View v){

        Intent intent = new Intent(getApplicationContext(),DialogUtils.class);
        // A view that matches no case keeps request code 0, and the dialog still opens, with none
        // of the extras set.
        int requestCode = 0;
        switch (v.getId()){
            case R.id.ll_heart_rate:
                requestCode = REQUEST_CODE_HEART_RATE;
                intent.putExtra("type", "edit");

                intent.putExtra("number", "num");

                intent.putExtra("hint", "请打分（1-100）");
                intent.putExtra("title", "心肺功率");
                break;
            case R.id.ll_unarmed:
                requestCode = REQUEST_CODE_UNARMED;
                intent.putExtra("type", "edit");

                intent.putExtra("number", "num");

                intent.putExtra("hint", "请打分（1-100）");
                intent.putExtra("title", "徒手深蹲");
                break;
            case R.id.ll_abdominal:
                // Only this case rebuilds the intent with the activity as context instead of the
                // application context; its extras match the other cases.
                intent = new Intent(this,DialogUtils.class);
                requestCode = REQUEST_CODE_ABDOMINAL;
                intent.putExtra("type", "edit");

                intent.putExtra("number", "num");

                intent.putExtra("hint", "请打分（1-100）");
                intent.putExtra("title", "腹部肌耐力");
                break;
            case R.id.ll_push_up:
                requestCode = REQUEST_CODE_PUSH_UP;
                intent.putExtra("type", "edit");

                intent.putExtra("number", "num");

                intent.putExtra("hint", "请打分（1-100）");
                intent.putExtra("title", "俯卧撑");
                break;
            case R.id.ll_suppleness:
                requestCode = REQUEST_CODE_SUPPLENESS;
                intent.putExtra("type", "edit");

                intent.putExtra("number", "num");

                intent.putExtra("hint", "请打分（1-100）");
                intent.putExtra("title", "柔韧");
                break;
            case R.id.ll_front:
                requestCode = REQUEST_CODE_FRONT;
                intent.putExtra("type", "edit");

                intent.putExtra("number", "num");

                intent.putExtra("hint", "请打分（1-100）");
                intent.putExtra("title", "正面观");
                break;
            case R.id.ll_side:
                requestCode = REQUEST_CODE_SIDE;
                intent.putExtra("type", "edit");

                intent.putExtra("number", "num");

                intent.putExtra("hint", "请打分（1-100）");
                intent.putExtra("title", "侧面观");
                break;
            case R.id.ll_back:
                requestCode = REQUEST_CODE_BACK;
                intent.putExtra("type", "edit");

                intent.putExtra("number", "num");

                intent.putExtra("hint", "请打分（1-100）");
                intent.putExtra("title", "背面观");
                break;
        }
        // Starting for a result sends the dialog's reply to onActivityResult with this request
        // code.
        startActivityForResult(intent, requestCode);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled dialog leaves the row's text as it was.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_HEART_RATE:

                    // The dialog's text comes back under the extra key "edit". Example: a tap on
                    // ll_push_up sends code 4, and a reply of "85" is written into push_up.
                    report = data.getStringExtra("edit");
                    heart_rate.setText(report);
                    break;
                case REQUEST_CODE_UNARMED:

                    report = data.getStringExtra("edit");
                    unarmed.setText(report);
                    break;
                case REQUEST_CODE_ABDOMINAL:
                    report = data.getStringExtra("edit");
                    abdominal.setText(report);
                    break;
                case REQUEST_CODE_PUSH_UP:
                    report = data.getStringExtra("edit");
                    push_up.setText(report);
                    break;
                case REQUEST_CODE_SUPPLENESS:
                    report = data.getStringExtra("edit");
                    suppleness.setText(report);
                    break;
                case REQUEST_CODE_FRONT:
                    report = data.getStringExtra("edit");
                    front.setText(report);
                    break;
                case REQUEST_CODE_SIDE:
                    report = data.getStringExtra("edit");
                    side.setText(report);
                    break;
                case REQUEST_CODE_BACK:
                    report = data.getStringExtra("edit");
                    back.setText(report);
                    break;
            }
        }
    }

    // 添加学员 提交学员信息
    private void commitvalue() {

        List<NameValuePair> paramList = new ArrayList<NameValuePair>();
        // Each field sends the text shown, so a row never filled in sends an empty string, not a
        // missing key.
        paramList.add(new BasicNameValuePair("sid", student.getSid()));
        paramList.add(new BasicNameValuePair("heartRate", heart_rate.getText().toString()));
        paramList.add(new BasicNameValuePair("unarmed", unarmed.getText().toString()));
        paramList.add(new BasicNameValuePair("abdominal", abdominal.getText().toString()));
        paramList.add(new BasicNameValuePair("pushUp", push_up.getText().toString()));
        paramList.add(new BasicNameValuePair("suppleness", suppleness.getText().toString()));
        paramList.add(new BasicNameValuePair("front", front.getText().toString()));
        paramList.add(new BasicNameValuePair("side", side.getText().toString()));
        paramList.add(new BasicNameValuePair("back", back.getText().toString()));
        HttpPostTask task = new HttpPostTask(this, paramList, new HttpPostTask.OnPostListener() {

            @Override
            public void onResult(String result) {
                // Dismissed before the result is checked, so a null result also closes the
                // progress dialog.
                pd.dismiss();
                if (result != null) {
                    JSONObject jsonObj = null;
                    try {
                        jsonObj = new JSONObject(result);
                        int resultCode = jsonObj.getInt("code");
                        // A code above zero shows errorMsg; any other code shows the success
                        // toast.
                        if (resultCode > 0) {
                            ToastUtils.showToast(jsonObj.getString("errorMsg"));
                        } else {
                            ToastUtils.showToast("添加成功!");

                        }


                    } catch (JSONException e) {
                        // A reply that is not valid JSON is only printed, and the user sees no
                        // toast.
                        e.printStackTrace();
                    }

                }

            }

            @Override
            public void onPrePost() {
                pd = new ProgressDialog(TestResult.this);
                pd.setCanceledOnTouchOutside(false);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });

                // The progress dialog cannot be closed by touching outside it, and its cancel
                // listener does nothing.
                pd.setMessage("提交中...");

                pd.show();
            }
        });
        String url = Constant.URL_HOST + Constant.MODIFY_STUDENTINFO;
        task.execute(url);

    }

    /**
     * Sends the scores, then moves on to SportsResult with the student.
     */
    public void commit(View v){
        // The post runs without blocking here: SportsResult starts at once, so the toasts from
        // onResult may appear over the next screen. This screen is not finished and stays on the
        // back stack.
        commitvalue();
        Intent intent = new Intent(this,SportsResult.class).putExtra("student", student);
        startActivity(intent);
    }

}
