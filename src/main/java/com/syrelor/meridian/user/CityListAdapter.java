/*
 * Lists cities on a picker screen and hands the chosen one back to the activity that hosts it.
 * bindCity copies each city JSONObject's name and ids into a CityViewHolder. A tap puts those ids
 * and the name into a result Intent, sets RESULT_OK and finishes the hosting activity, so the
 * context passed in must be that Activity.
 */
package com.syrelor.meridian.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrelor.meridian.litetuition.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class CityListAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<JSONObject> cities;

    CityListAdapter(Context context, List<JSONObject> cities) {
        this.context = context;
        this.cities = cities;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCityViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCity((CityViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        // The count follows the list passed in, which the caller still holds.
        return cities.size();
    }

    public void bindCity(CityViewHolder holder, int position) {
        JSONObject city = cities.get(position);
        try {
            // The fields are set in order; a missing key throws JSONException there, and the
            // values after it keep those of the holder's previous binding, or 0 on a new holder.
            holder.setCityName(city.getString("name"));
            // The id is read as a string and parsed to an int, so "42" becomes 42, while
            // subcountry_id and country_id are read as ints directly.
            holder.setCityId(Integer.parseInt(city.getString("id")));
            holder.setSubcountryId(city.getInt("subcountry_id"));
            holder.setCountryId(city.getInt("country_id"));
        } catch (JSONException jException) {
            jException.printStackTrace();
        }
    }

    public CityViewHolder createCityViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(context).inflate(R.layout.city_list_item, parent, false);
        return new CityViewHolder(view);
    }

    class CityViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private String cityName;
        private int cityId, subcountryId, countryId;

        CityViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        private int getSubcountryId() {
            return subcountryId;
        }

        private int getCountryId() {
            return countryId;
        }

        private void setCityName(String name) {
            this.cityName = name;
            TextView textView = (TextView) itemView.findViewById(R.id.text_city_list_name);
            textView.setText(name);
        }

        private void setCityId(int id) {
            this.cityId = id;
        }

        private void setSubcountryId(int id) {
            this.subcountryId = id;
        }

        private void setCountryId(int id) {
            this.countryId = id;
        }

        private int getCityId() {
            return cityId;
        }

        private String getCityName() {
            return cityName;
        }

        @Override
        public void onClick(View v) {
            // The result carries the four values from the holder's last bind, under these keys,
            // for the activity that started this one for a result.
            Intent resultData = new Intent();
            resultData.putExtra("city_id", getCityId());
            resultData.putExtra("city_name", getCityName());
            resultData.putExtra("subcountry_id", getSubcountryId());
            resultData.putExtra("country_id", getCountryId());
            ((Activity) context).setResult(Activity.RESULT_OK, resultData);
            ((Activity) context).finish();
        }
    }
}
