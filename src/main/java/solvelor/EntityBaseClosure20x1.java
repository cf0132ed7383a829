package solvelor;

class EntityBaseClosure20x1 implements NamedAssociationGetter<Resource> {

    EntityBaseClosure20x1(EntityBase$20 owner) {
        outer = owner;
    }

    public Resource get(String key) {
        return outer.base.getResource(key);
    }

    final EntityBase$20 outer;
}
