package com.renrenix.binder;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Binds the annotated public members of a target to views by reflection. getFields and getMethods
 * return only public members, inherited ones included, so private or protected annotated members
 * are never bound.
 */
public class Binder {

    /**
     * Por parâmetro recebe uma Activity, seta o contentView definido na activity através da anotação @Bind
     * Itera sobre os métodos/campos do Activity e associa atribuição usando respectivas anotações
     * <p>
     * Suporta: BindOnClick, BindOnFocus, BindOnChange, BindOnDrawerClosed, BindOnDrawerOpened.
     *
     * @param activity activity alvo
     */
    public static void bindActivity(final AppCompatActivity activity) {

        // The layout must be set before the field and method passes, since they look views up in
        // the activity's content view.
        if (activity.getClass().isAnnotationPresent(Bind.class)) {

            Bind annotation = activity.getClass().getAnnotation(Bind.class);
            activity.setContentView(annotation.value());
        }

        // The activity is both the target whose members are set and the source of the views.
        Binder.bindFields(activity, activity);
        Binder.bindMethods(activity, activity);

    }

    /**
     * Por parâmetro recebe uma Fragment, infla o layout definido através da anotação @Bind
     * Itera sobre os campos através da anotação @Bind e associa ao campo com o mesmo ID da classe o fragmentView
     * Depois associa os demais campos e os listeners das anotações dos métodos.
     * <p>
     * Suporta: BindOnClick e BindOnChange
     *
     * @param targetFragment Fragment alvo
     * @param inflater       do fragment
     * @param container      do fragment
     */
    public static void bindFragment(Fragment targetFragment, LayoutInflater inflater, ViewGroup container) {
        // Without a class @Bind nothing is inflated or bound, and the fragment gets no view from
        // this call.
        if (!targetFragment.getClass().isAnnotationPresent(Bind.class)) {
            Log.d(Binder.class.getSimpleName(), "Annotation " + Bind.class.getName() +
                    " not found in class " + targetFragment.getClass().getName());
            return;
        }
        Bind annotation = targetFragment.getClass().getAnnotation(Bind.class);

        // The container only supplies layout params here; the returned root is not added to it.
        View fragmentView = inflater.inflate(annotation.value(), container, false);

        // The root view reaches the fragment only through a public field whose @Bind id equals the
        // class layout id. The first such field that accepts it wins.
        Field[] ff = targetFragment.getClass().getFields();

        boolean associou = false;
        for (Field f : ff) {

            if (f.isAnnotationPresent(Bind.class)) {
                Bind annotation2 = f.getAnnotation(Bind.class);

                if (annotation.value() == annotation2.value()) {
                    try {
                        f.set(targetFragment, fragmentView);
                        associou = true;
                        break;
                    } catch (IllegalAccessException e) {
                        // A failed set is only logged, and the search goes on to later fields.
                        e.printStackTrace();
                    }

                }
            }

        }
        // Reached when no public field matched the layout id, or when setting every matching field
        // failed.
        if (!associou)
            throw new RuntimeException("Não há um campo associando ao fragmentView");

        // Children are looked up from the inflated root, so this must follow inflation. The root
        // field itself is skipped in bindFields.
        Binder.bindFields(targetFragment, fragmentView);
        Binder.bindMethods(targetFragment, fragmentView);
    }


    /**
     * Associa View a campos através da anotação @BIND
     * Caso a contra estrutura seja da classe seja a mesma da anotação já deve possuir a referência
     *
     * @param target   classe alvo
     * @param fragment Fragment no qual foi inflado xml
     */
    private static void bindFields(Object target, View fragment) {
        // Null for targets without a class @Bind; then every annotated field is looked up.
        Bind classAnnotation = target.getClass().getAnnotation(Bind.class);
        Field[] ff = target.getClass().getFields();
        for (Field f : ff) {
            if (f.isAnnotationPresent(Bind.class)) {
                Bind annotation = f.getAnnotation(Bind.class);
                // The field tied to the layout id is skipped. For a fragment it already holds the
                // root, and the id names a layout, not a child view.
                if (classAnnotation != null && annotation.value() == classAnnotation.value()) {
                    continue;
                }

                try {
                    View v = fragment.findViewById(annotation.value());
                    // A missing view leaves the field unchanged and is only logged.
                    if (v == null)
                        Binder.log("unsuccessfull - null", target, fragment, annotation, f);
                    else {
                        // The field type must accept the found view; otherwise Field.set throws
                        // IllegalArgumentException, which is not caught here.
                        f.set(target, v);
                        Binder.log("successfull", target, fragment, annotation, f);
                    }
                } catch (IllegalAccessException e) {
                    Binder.log("illegalaccess", target, fragment, annotation, f);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Associa View a campos através da anotação @BIND
     * Caso a contra estrutura seja da classe seja a mesma da anotação já deve possuir a referência
     *
     * @param target   classe alvo
     * @param activity activity que possui as views
     */
    private static void bindFields(Object target, Activity activity) {
        Bind classAnnotation = target.getClass().getAnnotation(Bind.class);
        Field[] ff = target.getClass().getFields();
        for (Field f : ff) {
            if (f.isAnnotationPresent(Bind.class)) {
                Bind annotation = f.getAnnotation(Bind.class);
                if (classAnnotation != null && annotation.value() == classAnnotation.value()) {
                    continue;
                }

                try {
                    // Searches the activity's whole content view, so the content view must already
                    // be set.
                    View v = activity.findViewById(annotation.value());
                    if (v == null)
                        Binder.log("unsuccessfull - null", target, activity, annotation, f);
                    else {
                        f.set(target, v);
                        Binder.log("successfull", target, activity, annotation, f);
                    }
                } catch (IllegalAccessException e) {
                    Binder.log("illegalaccess", target, activity, annotation, f);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Associa View aos métodos através da anotação @BindOnClick and @BindOnChange
     *
     * @param target   classe alvo
     * @param fragment view do fragment
     */
    private static void bindMethods(Object target, View fragment) {
        // Fragment binding handles only click and change; focus and drawer annotations on a
        // fragment's methods are ignored.
        Method[] mm = target.getClass().getMethods();
        for (Method m : mm) {
            if (m.isAnnotationPresent(BindOnClick.class)) {
                Binder.bindOnClick(target, fragment, m);
            }
            if (m.isAnnotationPresent(BindOnChange.class)) {
                Binder.bindOnChange(target, fragment, m);
            }
        }
    }

    /**
     * Associa View aos métodos através das anotação do BindXXXXX
     *
     * @param target   classe alvo
     * @param activity activity que possui as views
     */
    private static void bindMethods(Object target, Activity activity) {
        Method[] mm = target.getClass().getMethods();
        for (Method m : mm) {

            // Each annotation is checked on its own, so one method may be bound to several event
            // kinds.
            if (m.isAnnotationPresent(BindOnClick.class)) {
                Binder.bindOnClick(target, activity, m);
            }
            if (m.isAnnotationPresent(BindOnFocus.class)) {
                Binder.bindOnBlur(target, activity, m);
            }
            if (m.isAnnotationPresent(BindOnDrawerOpened.class)) {
                Binder.bindOnDrawerOpened(target, activity, m);
            }
            if (m.isAnnotationPresent(BindOnDrawerClosed.class)) {
                Binder.bindOnDrawerClosed(target, activity, m);
            }
            if (m.isAnnotationPresent(BindOnChange.class)) {
                Binder.bindOnChange(target, activity, m);
            }


        }
    }

    /**
     * Associa evento no drawer de fechamento registram ListenerDrawer
     * chama o método da anotação recebe qualquer tipo de assinatura
     * se o método não possuir parâmetro é chamado sem parâmetro, entre tanto se possúir ele recebe a view
     *
     * @param target   classe alvo do método
     * @param activity activity que possui a view para associar evento
     * @param m        método alvo
     */
    private static void bindOnDrawerClosed(Object target, Activity activity, Method m) {

        BindOnDrawerClosed annotation = m.getAnnotation(BindOnDrawerClosed.class);
        int id = annotation.value();
        View v = activity.findViewById(id);

        if (v == null) {
            Binder.log("unsuccessfull - null", target, activity, annotation, m);
            return;
        }

        // Any other view type is logged and skipped. The id must name a DrawerLayout or a subclass
        // of it.
        if (!(v instanceof DrawerLayout)) {
            Binder.log("unsuccessfull - " + v.getClass().getSimpleName() +
                    " not allowed", target, activity, annotation, m);
            return;
        }

        DrawerLayout dv = (DrawerLayout) v;

        // addDrawerListener adds rather than replaces, so several methods can follow the same
        // drawer.
        dv.addDrawerListener(new OnDrawerClosedListener(m, target));
        Binder.log("successfull", target, activity, annotation, m);
    }

    /**
     * Associa evento no drawer de abertura registra ListenerDrawer
     * chama o método da anotação recebe qualquer tipo de assinatura
     * se o método não possuir parâmetro é chamado sem parâmetro, entre tanto se possúir ele recebe a view
     *
     * @param target   classe alvo do método
     * @param activity activity que possui a view para associar evento
     * @param m        método alvo
     */
    private static void bindOnDrawerOpened(Object target, Activity activity, Method m) {

        BindOnDrawerOpened annotation = m.getAnnotation(BindOnDrawerOpened.class);
        int id = annotation.value();
        View v = activity.findViewById(id);

        if (v == null) {
            Binder.log("unsuccessfull - null", target, activity, annotation, m);
            return;
        }

        if (!(v instanceof DrawerLayout)) {
            Binder.log("unsuccessfull - " + v.getClass().getSimpleName() +
                    " not allowed", target, activity, annotation, m);
            return;
        }

        DrawerLayout dv = (DrawerLayout) v;

        // Same rules as the closed binding; only the opened callback invokes the method.
        dv.addDrawerListener(new OnDrawerOpenListener(m, target));
        Binder.log("successfull", target, activity, annotation, m);
    }

    /**
     * Associa evento em cliques registram OnclickListener
     * chama o método da anotação recebe qualquer tipo de assinatura
     * se o método não possuir parâmetro é chamado sem parâmetro, entre tanto se possúir ele recebe a view
     *
     * @param target   classe alvo do método
     * @param activity activity que possui a view para associar evento
     * @param m        método alvo
     */
    private static void bindOnClick(Object target, Activity activity, Method m) {
        BindOnClick annotation = m.getAnnotation(BindOnClick.class);
        int[] ids = annotation.value();
        // Every id gets its own listener. A missing id is logged, and the remaining ids are still
        // bound.
        for (int id : ids) {
            View v = activity.findViewById(id);
            if (v == null)
                Binder.log("unsuccessfull - null", target, activity, annotation, m);
            else {
                // setOnClickListener replaces any previous listener. If two methods list the same
                // id, the one bound last wins, and getMethods gives no fixed order.
                v.setOnClickListener(new OnClickListener(m, target));
                Binder.log("successfull", target, activity, annotation, m);
            }

        }
    }

    /**
     * Associa evento em mudança de foco
     * chama o método da anotação recebe qualquer tipo de assinatura
     * se o método não possuir parâmetro é chamado sem parâmetro, entre tanto se possúir ele recebe a view e o estado do foco
     *
     * @param target   classe alvo do método
     * @param activity activity que possui a view para associar evento
     * @param m        método alvo
     */
    private static void bindOnBlur(Object target, Activity activity, Method m) {
        BindOnFocus annotation = m.getAnnotation(BindOnFocus.class);
        int[] ids = annotation.value();
        for (int id : ids) {
            View v = activity.findViewById(id);
            if (v == null)
                Binder.log("unsuccessfull - null", target, activity, annotation, m);
            else {
                // This also replaces any previous focus listener on the view, with the same
                // last-wins rule as clicks.
                v.setOnFocusChangeListener(new OnFocusChangeListener(m, target));
                Binder.log("successfull", target, activity, annotation, m);
            }

        }
    }

    /**
     * Associa evento em cliques registram OnclickListener dentro de fragmentView
     * chama o método da anotação recebe qualquer tipo de assinatura
     * se o método não possuir parâmetro é chamado sem parâmetro, entre tanto se possúir ele recebe a view
     *
     * @param target   Classe alvo do método
     * @param fragment Fragmento alvo
     * @param m        Método alvo
     */
    private static void bindOnClick(Object target, View fragment, Method m) {
        BindOnClick annotation = m.getAnnotation(BindOnClick.class);
        int[] ids = annotation.value();
        for (int id : ids) {
            View v = fragment.findViewById(id);
            if (v == null)
                Binder.log("unsuccessfull - null", target, fragment, annotation, m);
            else {
                v.setOnClickListener(new OnClickListener(m, target));
                Binder.log("successfull", target, fragment, annotation, m);
            }

        }
    }

    /**
     * Associa evento em mudança de item na seleção dentro de activity
     * Registram TextWatcher em alteração de edittext
     * Registram OnItemSelectedListener em item selecionado de spinner
     * chama o método da anotação recebe qualquer tipo de assinatura
     * se o método não possuir parâmetro é chamado sem parâmetro, entre tanto se possúir ele envia os parâmetros do evento
     *
     * @param target   classe alvo do método
     * @param activity activity que possui a view para associar evento
     * @param m        método alvo
     */
    private static void bindOnChange(Object target, Activity activity, Method m) {
        BindOnChange annotation = m.getAnnotation(BindOnChange.class);
        int[] ids = annotation.value();
        for (int id : ids) {
            View v = activity.findViewById(id);
            if (v == null)
                Binder.log("unsuccessfull - null", target, activity, annotation, m);
            else {
                // Text listeners accumulate, while a spinner keeps only the last one set. Other
                // view types get no listener yet are still logged as successful.
                if (v instanceof EditText) {
                    ((EditText) v).addTextChangedListener(new OnEditChanged(m, target));
                } else if (v instanceof Spinner) {
                    ((Spinner) v).setOnItemSelectedListener(new OnSpinnerChanged(m, target));
                }
                Binder.log("successfull", target, activity, annotation, m);
            }

        }
    }

    /**
     * Associa evento em mudança de item na seleção dentro de fragment
     * Registram TextWatcher em alteração de edittext
     * Registram OnItemSelectedListener em item selecionado de spinner
     * chama o método da anotação recebe qualquer tipo de assinatura
     * se o método não possuir parâmetro é chamado sem parâmetro, entre tanto se possúir ele envia os parâmetros do evento
     *
     * @param target   classe alvo do método
     * @param fragment fragment que possui a view para associar evento
     * @param m        método alvo
     */
    private static void bindOnChange(Object target, View fragment, Method m) {
        BindOnChange annotation = m.getAnnotation(BindOnChange.class);
        int[] ids = annotation.value();
        for (int id : ids) {
            View v = fragment.findViewById(id);
            if (v == null)
                Binder.log("unsuccessfull - null", target, fragment, annotation, m);
            else {
                if (v instanceof EditText) {
                    ((EditText) v).addTextChangedListener(new OnEditChanged(m, target));
                } else if (v instanceof Spinner) {
                    ((Spinner) v).setOnItemSelectedListener(new OnSpinnerChanged(m, target));
                }
                Binder.log("successfull", target, fragment, annotation, m);
            }

        }
    }

    /**
     * Adiciona items no menu da classe alvo
     * itera sobre os métodos e associa menu a partir da anotação do método
     * registra onMenuItemClick do menuItem
     * executa a função alvo no evento de clique respectivo ao menu e ao método
     *
     * @param target classe alvo dos métodos
     * @param menu   menu onde os itens são adicionados
     * @return true se algum item foi adicionado
     */
    public static boolean bindMenu(Object target, Menu menu) {

        // Every public method with @BindMenu adds one item each time this runs, so calling it
        // twice on the same menu adds the items twice.
        Method[] mm = target.getClass().getMethods();
        boolean result = false;
        for (final Method m : mm) {

            if (m.isAnnotationPresent(BindMenu.class)) {
                final BindMenu annotation = m.getAnnotation(BindMenu.class);
                int id = annotation.id();
                String label = annotation.label();
                int group = annotation.group();

                MenuItem menuItem = menu.add(group, id, 0, label);
                result = true;

                menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        try {
                            // Invoked with no arguments, so the method must declare none. Any
                            // failure, including a wrong signature or an exception thrown by the
                            // method, is only logged.
                            m.invoke(target);

                        } catch (Exception e) {
                            Binder.log("wrong call:" + e.getMessage(), target, target, annotation, m);
                            e.printStackTrace();
                        }
                        // Returning false does not consume the click, so the normal menu item
                        // handling still runs afterwards.
                        return false;
                    }
                });

            }
        }

        return result;
    }


    /**
     * activity is any object holding the views. Its name is appended only when it differs from the
     * target, as in fragment binding.
     */
    private static void log(String s, Object target, Object activity, Object annotation, Method m) {
        s += " " + annotation + " " + target.getClass().getSimpleName() + "." + m.getName();
        if (target != activity) {
            s += " " + activity.getClass().getSimpleName();
        }
        Log.d(Binder.class.getSimpleName(), s);
    }

    /**
     * Field results log only the status and the container name, not the field or the id.
     */
    private static void log(String s, Object target, Object activity, Object annotation, Field f) {
        if (target != activity) {
            s += " " + activity.getClass().getSimpleName();
        }
        Log.d(Binder.class.getSimpleName(), s);
    }


    /**
     * Callback de changeEvent do drawer
     * recebe o método alvo
     * verifica se o método tem parâmetros e chama com ou sem dependendo do método
     *
     */
    private static class OnDrawerClosedListener implements DrawerLayout.DrawerListener {

        private final Method m;
        private final Object target;

        OnDrawerClosedListener(Method m, Object target) {
            this.m = m;
            this.target = target;
        }

        /**
         * Only onDrawerClosed forwards to the bound method.
         */
        @Override
        public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

        }

        @Override
        public void onDrawerOpened(@NonNull View drawerView) {

        }

        @Override
        public void onDrawerClosed(@NonNull View v) {
            try {
                // A method with parameters receives the drawer view, so it must take exactly one
                // parameter assignable from View. Any other signature makes invoke throw
                // IllegalArgumentException, which neither catch handles.
                if (m.getParameterTypes().length == 0) {
                    m.invoke(this.target);
                } else {
                    m.invoke(this.target, v);
                }

            } catch (IllegalAccessException e) {
                Log.d(Binder.class.getSimpleName(), "binded method failure");
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                // Exceptions thrown by the bound method arrive wrapped here and are only logged,
                // never rethrown.
                Log.d(Binder.class.getSimpleName(), "binded method failure");
                e.printStackTrace();
            }

        }

        @Override
        public void onDrawerStateChanged(int newState) {

        }
    }

    /**
     * Callback de changeEvent do drawer
     * recebe o método alvo
     * verifica se o método tem parâmetros e chama com ou sem dependendo do método
     *
     */
    private static class OnDrawerOpenListener implements DrawerLayout.DrawerListener {

        private final Method m;
        private final Object target;

        OnDrawerOpenListener(Method m, Object target) {
            this.m = m;
            this.target = target;
        }

        /**
         * Only onDrawerOpened forwards to the bound method; the signature rules match the closed
         * listener.
         */
        @Override
        public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

        }

        @Override
        public void onDrawerOpened(@NonNull View v) {
            try {
                if (m.getParameterTypes().length == 0) {
                    m.invoke(this.target);
                } else {
                    m.invoke(this.target, v);
                }

            } catch (IllegalAccessException e) {
                Log.d(Binder.class.getSimpleName(), "binded method failure");
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                Log.d(Binder.class.getSimpleName(), "binded method failure");
                e.printStackTrace();
            }

        }

        @Override
        public void onDrawerClosed(@NonNull View drawerView) {

        }

        @Override
        public void onDrawerStateChanged(int newState) {

        }
    }

    /**
     * Callback de Click na view
     * recebe o método alvo
     * verifica se o metodo tem parâmetros e chama com ou sem dependendo do método
     *
     */
    private static class OnClickListener implements View.OnClickListener {

        private final Method m;
        private final Object target;

        OnClickListener(Method m, Object target) {
            this.m = m;
            this.target = target;
        }

        @Override
        public void onClick(View v) {
            try {
                // A method with parameters gets the clicked view and must take one View-compatible
                // parameter.
                if (m.getParameterTypes().length == 0) {
                    m.invoke(this.target);
                } else {
                    m.invoke(this.target, v);
                }

            } catch (IllegalAccessException e) {
                Log.d(Binder.class.getSimpleName(), "binded method failure");
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                Log.d(Binder.class.getSimpleName(), "binded method failure");
                e.printStackTrace();
            }

        }
    }

    /**
     * Callback de changeEvent do spinner
     * recebe o método alvo
     * se o método não tem parâmetros é chamado sem parâmetro, caso contrário recebe a posição selecionada
     *
     */
    private static class OnSpinnerChanged implements AdapterView.OnItemSelectedListener {

        private final Method m;
        private final Object target;

        OnSpinnerChanged(Method m, Object target) {
            this.m = m;
            this.target = target;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            try {
                if (m.getParameterTypes().length == 0) {
                    m.invoke(this.target);
                } else {

                    // The position is boxed to Integer, so the method must take a single int or
                    // Integer.
                    m.invoke(this.target, position);
                }

            } catch (IllegalAccessException e) {
                Log.d(Binder.class.getSimpleName(), "binded method failure");
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                Log.d(Binder.class.getSimpleName(), "binded method failure");
                e.printStackTrace();
            }

        }

        /**
         * Clearing the selection does not call the bound method.
         */
        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * Callback de changeEvent do edit
     * recebe o método alvo
     * verifica se o metodo tem parâmetros e chama com ou sem dependendo dos metodos
     *
     */
    private static class OnEditChanged implements TextWatcher {

        private final Method m;
        private final Object target;

        OnEditChanged(final Method m, final Object target) {
            this.m = m;
            this.target = target;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                // Runs on every text change, during onTextChanged. A method with parameters must
                // take (CharSequence, int, int, int) in that order.
                if (m.getParameterTypes().length == 0) {
                    m.invoke(this.target);
                } else {
                    m.invoke(this.target, s, start, before, count);
                }

            } catch (IllegalAccessException e) {
                Log.d(Binder.class.getSimpleName(), "binded method failure");
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                Log.d(Binder.class.getSimpleName(), "binded method failure");
                e.printStackTrace();
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Callback focusEvent da view
     * recebe o método alvo
     * verifica se o metodo tem parâmetros e chama com ou sem dependendo dos metodos
     *
     */
    private static class OnFocusChangeListener implements View.OnFocusChangeListener {
        private final Method m;
        private final Object target;

        OnFocusChangeListener(final Method m, final Object target) {
            this.m = m;
            this.target = target;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            try {
                if (m.getParameterTypes().length == 0) {
                    m.invoke(this.target);
                } else {
                    // Called both when focus is gained and when it is lost; hasFocus tells which.
                    // A method with parameters must take (View, boolean).
                    m.invoke(this.target, v, hasFocus);
                }

            } catch (IllegalAccessException e) {
                Log.d(Binder.class.getSimpleName(), "binded method failure");
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                Log.d(Binder.class.getSimpleName(), "binded method failure");
                e.printStackTrace();
            }

        }
    }
}
